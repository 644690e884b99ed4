/*
 * Stand-in for the maker's native library BradeDexMobile, which can't be had: the course's book in
 * memory and the plain side files of the course, shared by notebook.c (NoteBook), recite.c (Recite),
 * mixrecite.c (MixRecite), libary.c (Libary) and tonelib.c (Voice/ToneLib). course_book.c holds the
 * code; notebook_file.c the file underneath.
 *
 * The book (.cbk) is a "BradeDexMobile notebook 1" file (notebook_file.c) whose records carry, as
 * their fields, in this order:
 *     <class>\t<explain>\t<lesson>\t<blank>\t<mark>\t<metal>\t<appear>\t<studied>\t<right>\t<wrong>
 *         \t<wrong time>\t<soft deleted>
 * <class> is "W" for a word, "C" for a scene and "L" for a lesson of the schedule.
 *   word   key "kana|kanji" or "kana"; explain its meaning (the book's own; a book opened with an
 *          encode library takes the library's meaning first); lesson the lesson id; blank and mark
 *          free text the app marks with; appear the first time it was shown in a study, studied the
 *          last time (seconds since 1970, 0 never); right and wrong the answers counted; wrong time
 *          the last wrong answer; metal its review turns; soft deleted "1" when put aside (kept,
 *          shown only among the deleted words), "" else. In the collect book appear is the time
 *          the word was added.
 *   scene  key "#" + the scene's name; explain its lesson ids "1,2,3"; lesson its place in the
 *          book's scene order; blank its difficulty "S1".."S3"; mark "m" once unlocked; metal 0-3.
 *   lesson key "@" + its id; explain its name; lesson its id; metal its stars 0-3 (the schedule's
 *          turn); studied the time it was last done.
 * Missing trailing fields read as empty, an empty number as 0. A removed record stays as "-" so a
 * merge with an older copy doesn't bring it back (ToolKit.Sync merges these books unchanged).
 *
 * Side files: UTF-8 text, a first line naming the format, then one row a line, columns split by
 * tabs, with the notebook's escapes ("\\", "\t", "\n", "\r"); empty lines are skipped.
 *   encode library   data/encode_lib/<lib>.ifo   "BradeDexMobile encode library 1"
 *                    rows: <word key>\t<meaning>
 *   sentence library data/sentence_lib.ifo      "BradeDexMobile sentence library 1"
 *                    rows: <word key>\t<sentence>\t<translation>; in the sentence the word's own
 *                    form stands in braces, once: "{がくせい}です。" (cb_plain_sentence drops them).
 *                    A sentence's index is its row's index; a word may have several rows.
 *   combine library  data/sentence_combine_lib/<name>.cmb, all read in name order as one table
 *                    "BradeDexMobile combine library 1"
 *                    rows: <word key>\t<translation>\t<piece 1>\t<piece 2>...; the pieces in order
 *                    make the sentence.
 *   kanji library    data/kanji-voc-lib.ifo      "BradeDexMobile kanji library 1"
 *                    rows: <kanji>\t<reading>[\t<reading>]...
 *   tone library     data/tone_lib/<name>.vfo     "BradeDexMobile tone library 1"
 *                    rows: <word key>\t<tone>  ("0".."6", or "n,m" for two)
 *   order list       data/order_list/<name>.lst   "BradeDexMobile order list 1"
 *                    rows: <word key>  (the book's words in the textbook's order)
 * A file in another format (the maker's) doesn't open.
 */
#ifndef BDM_COURSE_BOOK_H
#define BDM_COURSE_BOOK_H

#include <jni.h>
#include <stdint.h>

#include "notebook_file.h"

/* One word or scene of the book. */
typedef struct {
    char *key;
    long time;        /* the record's last change */
    char cls;         /* 'W' word, 'C' scene */
    char *explain;
    int lesson;
    char *blank;
    char *mark;
    int metal;
    long appear;
    long studied;
    int right;
    int wrong;
    long wrong_time;
    int deleted;      /* soft deleted */
} cb_item;

/* One lesson of the schedule. */
typedef struct {
    char *key;
    long time;
    char *name;
    int id;
    int stars;
    long studied;
} cb_lesson;

/* A plain side file: rows of columns (see the top). */
typedef struct {
    int nrows;
    int *ncols;
    char ***rows;
} cb_table;

/* The book behind a NoteBook's nativeHandle (NoteBook.GetPnb hands it to Recite and MixRecite). */
typedef struct cb_book {
    char *path;           /* "" for a book never opened or saved */
    nb_file file;         /* the file as read: its properties and removed ("-") records are saved */
    cb_item *items;
    int nitems;
    cb_lesson *lessons;
    int nlessons;
    int *show;            /* every item once: the current selection first (nshow of them) */
    int nshow;
    int *levels;          /* the selection sizes before each narrowing (RetreatShowLevel) */
    int nlevels;
    int changed;
    cb_table meanings;    /* the encode library the book was opened with (nrows 0: none) */
    char *voice_dir;
    cb_table voice_list;  /* the voice hash list (notebook.c) */
} cb_book;

static inline cb_book *cb_book_of(jlong handle)
{
    return (cb_book *) (intptr_t) handle;
}

/* The current selection, the index space of ReadWord(i) and of the idx[] the app hands on. */
int cb_show_size(const cb_book *b);
/* The item at a selection index; NULL out of range. */
cb_item *cb_show_item(const cb_book *b, int idx);
/* A word's meaning: the encode library's, else the book's own. */
const char *cb_meaning(const cb_book *b, const cb_item *it);
/* Records one answer on a word: right or wrong, counted, with its times; marks the book changed. */
void cb_answer(cb_book *b, cb_item *it, int right, long now);

/* Reads a side file whose first line is magic; 0 when missing or in another format. */
int cb_table_read(const char *path, const char *magic, cb_table *t);
/* Reads every file of dir whose name ends in ext, in name order, as one table; 0 when none is in
 * the format. */
int cb_table_read_dir(const char *dir, const char *ext, const char *magic, cb_table *t);
/* The first row at or after from whose first column is key; -1 when none. */
int cb_table_find(const cb_table *t, const char *key, int from);
/* Column c of row r, "" when the row has fewer. */
const char *cb_table_col(const cb_table *t, int r, int c);
void cb_table_free(cb_table *t);

/* Libary and Voice keep one side file behind their nativeHandle: Initial, Dispose, the open (the
 * file's format named by magic) and the table itself. */
void cb_table_initial(JNIEnv *env, jobject o);
void cb_table_dispose(JNIEnv *env, jobject o);
jboolean cb_table_open(JNIEnv *env, jobject o, jstring path, const char *magic);
cb_table *cb_table_of(JNIEnv *env, jobject o);

/* The sentence without the braces that mark the word (malloc'd). */
char *cb_plain_sentence(const char *sentence);

#define CB_SENTENCE_MAGIC "BradeDexMobile sentence library 1"
#define CB_COMBINE_MAGIC "BradeDexMobile combine library 1"
#define CB_KANJI_MAGIC "BradeDexMobile kanji library 1"

#endif

/*
 * Stand-in for the maker's native library BradeDexMobile, which can't be had: MixRecite, the
 * challenge session of ActivityComplexChallenge over words of a NoteBook (its handle, GetPnb), with
 * the plain side files of course_book.h (kanji, sentence and combine libraries).
 *
 * PrepareData(kanji library, sentence library, combine dir) reads the three; false when one is
 * missing or not in the stand-in's format. ArrangeData and ArrangeDataWithMethodsV2 fill a queue of
 * questions, each a word (a selection position of the book) asked in one of seven question types,
 * shuffled; false when nothing could be asked, or when sentence questions were asked for and no
 * word has a sentence.
 *   0 spelling: hear the word, pick its kana from pieces           (no suffix)
 *   1 choice: pick the word's meaning among up to 4 words          (C)
 *   2 silent combine: put a sentence's pieces in order             (CombineM)
 *   3 meaning spelling: see the meaning, pick the kana from pieces (M)
 *   4 romaji spelling: see the kana, pick its romaji from pieces   (R)
 *   5 combine: hear a sentence, put its pieces in order            (Combine)
 *   6 sentence gap: pick the word missing from a sentence          (no suffix)
 * The app's method ids (ActivityStage, FragmentBasement, quests) name them otherwise: 0 dictation
 * (0), 1 romaji (4), 2 writing from the meaning (3), 3 word choice (1), 4 sentence choice (6),
 * 5 voiced combine (5), 6 silent combine (2); 4-6 ask the words of the sentence index list (all
 * words when none of those can be asked). ArrangeData(type, score) takes the scene's difficulty
 * (0-2) and the score the screen gives the scene's place (0-3) instead: the harder, the more
 * question types (see ARRANGE). A word is asked in type 6 only with a sentence, in 2 and 5 only
 * with a combine row (its sentence is spoken after a type 1 question when it has one), and in 1 and
 * 6 only when the selection holds another word to offer beside it.
 *
 * GenerageQuestionType makes the question in front current (false when the queue is empty) and
 * lays out its pieces or choices; the getters read the current one until the next call. Spelling
 * pieces follow the kanji library's readings where they cover the word ("がく","せい" for 学生), else
 * the kana's morae; romaji pieces are the morae's romaji (kana.c) and the answer their sum, as
 * the letter keys type it; combine pieces are the library's. Neighbouring pieces are joined until
 * a spelling has at most 6 and a sentence 8; a spelling's cards add wrong pieces (other words' of
 * the session, else plain kana) up to two more, at least 4, at most 8. Choices (types 1, 6) are
 * the word and up to 3 others of the selection with another meaning (1) or reading (6), at a
 * random place. An answer matches when equal; "starts with" checks an unfinished one.
 * MoveToNextQuestion* / RemoveOneChoice* answer the current question: the answer is written to
 * the word in the book (cb_answer) and the question leaves the queue, or, after SetRemoveWrong
 * (false), a wrong one goes back to its end. IncreaseReviewTurn adds a review turn to each word.
 */
#include "course_book.h"
#include "bdm.h"

#include <stdlib.h>
#include <string.h>
#include <time.h>

#define MAX_PIECES 8
#define MAX_CHOICES 4

typedef struct {
    int type;
    int word;    /* selection position in the book */
    int row;     /* sentence row (types 1, 6) or combine row (2, 5); -1 none */
} question;

typedef struct {
    cb_table kanji, sentences, combines;
    int remove_wrong;
    cb_book *book;
    question *queue;
    int nqueue;
    int *words;          /* the session's words, once each */
    int nwords;
    unsigned seed;
    /* the current question */
    int has_current;
    question cur;
    char *answer;
    char **pieces;       /* the right pieces in order */
    int npieces;
    char **choices;      /* pieces shown, shuffled */
    int nchoices;
    int picks[MAX_CHOICES];
    int npicks;
    int right_pos;
} mixrecite;

/* Question types per scene difficulty (S1-S3) and lesson score (0-3), easiest first: S1 starts
 * from word choice, S2 adds sentences, S3 (also the kana book's first lesson) asks spellings. */
static const char *const ARRANGE[3][4] = {
    { "1", "16", "160", "1605" },
    { "16", "165", "1653", "16532" },
    { "0", "0", "04", "0423" },
};

/* Method id to question type. */
static const int METHOD_TYPE[7] = { 0, 4, 3, 1, 6, 5, 2 };

/* Wrong pieces when the session's words give too few. */
static const char *const SPARE_KANA[] = { "あ", "か", "さ", "た", "な", "は", "ま", "や", "ら", "わ" };

static mixrecite *self(JNIEnv *env, jobject o)
{
    return (mixrecite *) (intptr_t) bdm_get_handle(env, o);
}

static void push(char ***list, int *n, char *s)
{
    *list = realloc(*list, sizeof(char *) * (size_t) (*n + 1));
    (*list)[(*n)++] = s;
}

static int contains(char *const *list, int n, const char *s)
{
    for (int i = 0; i < n; i++) {
        if (strcmp(list[i], s) == 0) {
            return 1;
        }
    }
    return 0;
}

static void shuffle_ints(mixrecite *m, int *a, int n)
{
    for (int i = n - 1; i > 0; i--) {
        int j = rand_r(&m->seed) % (i + 1), t = a[i];
        a[i] = a[j];
        a[j] = t;
    }
}

static void shuffle_strings(mixrecite *m, char **a, int n)
{
    for (int i = n - 1; i > 0; i--) {
        int j = rand_r(&m->seed) % (i + 1);
        char *t = a[i];
        a[i] = a[j];
        a[j] = t;
    }
}

static void clear_current(mixrecite *m)
{
    free(m->answer);
    m->answer = NULL;
    bdm_free_array(m->pieces, m->npieces);
    m->pieces = NULL;
    m->npieces = 0;
    bdm_free_array(m->choices, m->nchoices);
    m->choices = NULL;
    m->nchoices = 0;
    m->npicks = 0;
    m->right_pos = 0;
    m->has_current = 0;
}

/* ---- Words ---- */

static cb_item *word_item(const mixrecite *m, int pos)
{
    cb_item *it = cb_show_item(m->book, pos);
    return it != NULL && it->cls == 'W' && !it->deleted ? it : NULL;
}

/* The kana part of a key "kana|kanji" (malloc'd). */
static char *kana_of(const char *key)
{
    const char *bar = strchr(key, '|');
    return bar ? strndup(key, (size_t) (bar - key)) : strdup(key);
}

/* The kana a spelling asks for: as the challenge keyboard takes its answer (KeyBoardView
 * setRightAnswer), without the marks no key types (～ ？ · ・) and with ― as ー (malloc'd). */
static char *spelling_of(const char *key)
{
    static const char *const dropped[] = { "～", "？", "·", "・" };
    char *kana = kana_of(key), *out = kana;
    for (const char *p = kana; *p;) {
        int skip = 0;
        for (size_t i = 0; i < sizeof dropped / sizeof dropped[0] && !skip; i++) {
            skip = strncmp(p, dropped[i], strlen(dropped[i])) == 0 ? (int) strlen(dropped[i]) : 0;
        }
        if (skip) {
            p += skip;
        } else if (strncmp(p, "―", strlen("―")) == 0) {
            memcpy(out, "ー", strlen("ー"));     /* both three bytes */
            out += strlen("ー");
            p += strlen("―");
        } else {
            *out++ = *p++;
        }
    }
    *out = '\0';
    return kana;
}

static const char *kanji_of(const char *key)
{
    const char *bar = strchr(key, '|');
    return bar ? bar + 1 : key;
}

/* Small kana and the long mark belong to the mora before them, a small tsu to the one after. */
static int joins_before(unsigned cp)
{
    static const unsigned small[] = { 0x3041, 0x3043, 0x3045, 0x3047, 0x3049, 0x3083, 0x3085, 0x3087,
        0x308E, 0x30A1, 0x30A3, 0x30A5, 0x30A7, 0x30A9, 0x30E3, 0x30E5, 0x30E7, 0x30EE, 0x30FC };
    for (size_t i = 0; i < sizeof small / sizeof small[0]; i++) {
        if (cp == small[i]) {
            return 1;
        }
    }
    return 0;
}

/* Splits n bytes of kana into morae, appended to *out. */
static void split_morae(const char *kana, size_t n, char ***out, int *count)
{
    const char *p = kana, *start = kana, *end = kana + n;
    while (p < end) {
        unsigned cp = bdm_next_cp(&p);
        const char *q = p;
        if (p < end && ((cp == 0x3063 || cp == 0x30C3) || joins_before(bdm_next_cp(&q)))) {
            continue;                 /* a small tsu waits for the next mora, small kana join it */
        }
        push(out, count, strndup(start, (size_t) (p - start)));
        start = p;
    }
}

static int is_kana(unsigned cp)
{
    return (cp >= 0x3041 && cp <= 0x3096) || (cp >= 0x30A1 && cp <= 0x30FC);
}

/* Splits the kana of a word by the readings of its kanji (the longest reading that fits), kana
 * between them into morae; 0 when the kanji library doesn't cover the word, leaving *out as it
 * was. */
static int split_by_kanji(const mixrecite *m, const char *kana, const char *kanji, char ***out, int *n)
{
    char **got = NULL;
    int ng = 0;
    const char *k = kanji, *r = kana, *run = kana;
    while (*k) {
        const char *at = k;
        unsigned cp = bdm_next_cp(&k);
        if (is_kana(cp)) {
            if (strncmp(r, at, (size_t) (k - at)) != 0) {
                break;
            }
            r += k - at;
            continue;
        }
        split_morae(run, (size_t) (r - run), &got, &ng);
        char *c = strndup(at, (size_t) (k - at));
        size_t best = 0;
        for (int row = cb_table_find(&m->kanji, c, 0); row >= 0; row = cb_table_find(&m->kanji, c, row + 1)) {
            for (int col = 1; col < m->kanji.ncols[row]; col++) {
                const char *reading = cb_table_col(&m->kanji, row, col);
                size_t len = strlen(reading);
                if (len > best && strncmp(r, reading, len) == 0) {
                    best = len;
                }
            }
        }
        free(c);
        if (best == 0) {
            break;
        }
        push(&got, &ng, strndup(r, best));
        r += best;
        run = r;
    }
    if (*k || *r || (ng == 0 && r == run)) {
        bdm_free_array(got, ng);
        return 0;
    }
    split_morae(run, (size_t) (r - run), &got, &ng);
    for (int i = 0; i < ng; i++) {
        push(out, n, got[i]);
    }
    free(got);
    return 1;
}

/* Joins neighbouring pieces, the shortest pair first, until at most max are left. */
static void fit_pieces(char **p, int *n, int max)
{
    while (*n > max) {
        int best = 0;
        for (int i = 1; i + 1 < *n; i++) {
            if (strlen(p[i]) + strlen(p[i + 1]) < strlen(p[best]) + strlen(p[best + 1])) {
                best = i;
            }
        }
        char *joined = malloc(strlen(p[best]) + strlen(p[best + 1]) + 1);
        strcpy(joined, p[best]);
        strcat(joined, p[best + 1]);
        free(p[best]);
        free(p[best + 1]);
        p[best] = joined;
        memmove(p + best + 1, p + best + 2, sizeof(char *) * (size_t) (*n - best - 2));
        (*n)--;
    }
}

/* The pieces of a word's spelling for a question type (3 and 0 kana, 4 romaji). */
static void spell_pieces(const mixrecite *m, const cb_item *it, int type, char ***out, int *n)
{
    char *kana = spelling_of(it->key);
    *out = NULL;
    *n = 0;
    if (type == 4) {
        char **morae = NULL;
        int nm = 0;
        split_morae(kana, strlen(kana), &morae, &nm);
        for (int i = 0; i < nm; i++) {
            bdm_buf rom = {0};
            bdm_kana_to_romaji(morae[i], &rom);
            if (rom.len > 0) {
                push(out, n, strdup(rom.data));
            }
            bdm_buf_free(&rom);
        }
        bdm_free_array(morae, nm);
    } else if (!split_by_kanji(m, kana, kanji_of(it->key), out, n)) {
        split_morae(kana, strlen(kana), out, n);
    }
    free(kana);
    fit_pieces(*out, n, MAX_PIECES - 2);
}

/* ---- The queue ---- */

static int is_sentence_type(int type)
{
    return type == 2 || type == 5 || type == 6;
}

/* Another word of the selection to offer beside pos, or none: 0 when there is none. */
static int has_other_word(const mixrecite *m, int pos)
{
    for (int i = 0; i < cb_show_size(m->book); i++) {
        if (i != pos && word_item(m, i) != NULL) {
            return 1;
        }
    }
    return 0;
}

/* Queues the word at pos in the type, if the word has what the type needs; 1 when queued. */
static int add_question(mixrecite *m, int pos, int type)
{
    cb_item *it = word_item(m, pos);
    if (it == NULL) {
        return 0;
    }
    int row = -1;
    if (type == 2 || type == 5) {
        row = cb_table_find(&m->combines, it->key, 0);
    } else if (type == 1 || type == 6) {
        row = cb_table_find(&m->sentences, it->key, 0);
    }
    if ((is_sentence_type(type) && row < 0) || ((type == 1 || type == 6) && !has_other_word(m, pos))) {
        return 0;
    }
    for (int i = 0; i < m->nqueue; i++) {
        if (m->queue[i].word == pos && m->queue[i].type == type) {
            return 0;
        }
    }
    m->queue = realloc(m->queue, sizeof(question) * (size_t) (m->nqueue + 1));
    m->queue[m->nqueue++] = (question) { type, pos, row };
    int known = 0;
    for (int i = 0; i < m->nwords; i++) {
        known |= m->words[i] == pos;
    }
    if (!known) {
        m->words = realloc(m->words, sizeof(int) * (size_t) (m->nwords + 1));
        m->words[m->nwords++] = pos;
    }
    return 1;
}

static void reset_queue(mixrecite *m, jlong pnb)
{
    clear_current(m);
    free(m->queue);
    free(m->words);
    m->queue = NULL;
    m->words = NULL;
    m->nqueue = m->nwords = 0;
    m->book = cb_book_of(pnb);
}

/* Queues each word of idx in type; for a sentence type, 0 when no word could be asked. */
static int add_all(mixrecite *m, const jint *idx, int n, int type)
{
    int made = 0;
    for (int i = 0; i < n; i++) {
        made += add_question(m, idx[i], type);
    }
    return made > 0 || !is_sentence_type(type);
}

static jboolean finish_arrange(mixrecite *m, int ok)
{
    question *q = m->queue;
    for (int i = m->nqueue - 1; i > 0; i--) {
        int j = rand_r(&m->seed) % (i + 1);
        question t = q[i];
        q[i] = q[j];
        q[j] = t;
    }
    return ok && m->nqueue > 0 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL BDM_JNI(MixRecite, ArrangeData)(JNIEnv *env, jobject o, jlong pnb, jintArray idx,
        jint type, jint score)
{
    mixrecite *m = self(env, o);
    if (m == NULL || idx == NULL) {
        return JNI_FALSE;
    }
    reset_queue(m, pnb);
    const char *types = ARRANGE[type < 0 ? 0 : type > 2 ? 2 : type][score < 0 ? 0 : score > 3 ? 3 : score];
    int n = (*env)->GetArrayLength(env, idx), ok = 1;
    jint *w = (*env)->GetIntArrayElements(env, idx, NULL);
    for (const char *t = types; *t; t++) {
        ok &= add_all(m, w, n, *t - '0');
    }
    (*env)->ReleaseIntArrayElements(env, idx, w, JNI_ABORT);
    return finish_arrange(m, ok);
}

JNIEXPORT jboolean JNICALL BDM_JNI(MixRecite, ArrangeDataWithMethodsV2)(JNIEnv *env, jobject o, jlong pnb,
        jintArray idx, jintArray sentence_idx, jintArray methods)
{
    mixrecite *m = self(env, o);
    if (m == NULL || idx == NULL || sentence_idx == NULL || methods == NULL) {
        return JNI_FALSE;
    }
    reset_queue(m, pnb);
    int n = (*env)->GetArrayLength(env, idx), ns = (*env)->GetArrayLength(env, sentence_idx);
    int nm = (*env)->GetArrayLength(env, methods), ok = 1;
    jint *w = (*env)->GetIntArrayElements(env, idx, NULL);
    jint *s = (*env)->GetIntArrayElements(env, sentence_idx, NULL);
    jint *ids = (*env)->GetIntArrayElements(env, methods, NULL);
    for (int i = 0; i < nm; i++) {
        if (ids[i] < 0 || ids[i] > 6) {
            continue;
        }
        int type = METHOD_TYPE[ids[i]];
        /* Sentence questions go to the sampled words; all words when none of those has one. */
        if (!is_sentence_type(type) || !add_all(m, s, ns, type)) {
            ok &= add_all(m, w, n, type);
        }
    }
    (*env)->ReleaseIntArrayElements(env, idx, w, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, sentence_idx, s, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, methods, ids, JNI_ABORT);
    return finish_arrange(m, ok);
}

/* ---- The current question ---- */

/* Up to 3 other words beside the right one, told apart by meaning (type 1) or kana (type 6). */
static void lay_out_picks(mixrecite *m)
{
    int n = cb_show_size(m->book), *cand = malloc(sizeof(int) * (size_t) (n + 1)), nc = 0;
    for (int i = 0; i < n; i++) {
        if (i != m->cur.word && word_item(m, i) != NULL) {
            cand[nc++] = i;
        }
    }
    shuffle_ints(m, cand, nc);
    char **seen = NULL;
    int nseen = 0;
    m->npicks = 0;
    m->picks[m->npicks++] = m->cur.word;
    for (int i = -1; i < nc && m->npicks < MAX_CHOICES; i++) {
        int pos = i < 0 ? m->cur.word : cand[i];
        cb_item *it = word_item(m, pos);
        char *tell = m->cur.type == 1 ? strdup(cb_meaning(m->book, it)) : kana_of(it->key);
        if (contains(seen, nseen, tell)) {
            free(tell);
            continue;
        }
        push(&seen, &nseen, tell);
        if (i >= 0) {
            m->picks[m->npicks++] = pos;
        }
    }
    bdm_free_array(seen, nseen);
    free(cand);
    m->right_pos = rand_r(&m->seed) % m->npicks;
    m->picks[0] = m->picks[m->right_pos];
    m->picks[m->right_pos] = m->cur.word;
}

/* Shuffles the choices, again while they'd show the answer in order. */
static void shuffle_choices(mixrecite *m)
{
    for (int tries = 0; tries < 8; tries++) {
        shuffle_strings(m, m->choices, m->nchoices);
        int in_order = 1;
        for (int i = 0; i < m->npieces && in_order; i++) {
            in_order = strcmp(m->choices[i], m->pieces[i]) == 0;
        }
        if (!in_order || m->nchoices < 2) {
            return;
        }
    }
}

/* The pieces, the answer and the shuffled choices of a spelling or combine question. */
static void lay_out_pieces(mixrecite *m)
{
    int type = m->cur.type;
    if (type == 2 || type == 5) {
        for (int c = 2; c < m->combines.ncols[m->cur.row]; c++) {
            push(&m->pieces, &m->npieces, strdup(cb_table_col(&m->combines, m->cur.row, c)));
        }
        fit_pieces(m->pieces, &m->npieces, MAX_PIECES);
    } else {
        spell_pieces(m, word_item(m, m->cur.word), type, &m->pieces, &m->npieces);
    }
    bdm_buf all = {0};
    bdm_buf_adds(&all, "");
    for (int i = 0; i < m->npieces; i++) {
        bdm_buf_adds(&all, m->pieces[i]);
        push(&m->choices, &m->nchoices, strdup(m->pieces[i]));
    }
    m->answer = strdup(all.data);
    bdm_buf_free(&all);
    if (type == 2 || type == 5) {
        shuffle_choices(m);
        return;
    }
    /* Wrong pieces: other words' pieces first, then spare kana, up to two more than the right
     * ones (at least 4 in all, at most 8). */
    int want = m->npieces + 2 < 4 ? 4 : m->npieces + 2;
    want = want > MAX_PIECES ? MAX_PIECES : want;
    char **spare = NULL;
    int ns = 0;
    for (int i = 0; i < m->nwords; i++) {
        cb_item *it = word_item(m, m->words[i]);
        if (it != NULL && m->words[i] != m->cur.word) {
            char **p;
            int np;
            spell_pieces(m, it, type, &p, &np);
            for (int j = 0; j < np; j++) {
                push(&spare, &ns, p[j]);
            }
            free(p);
        }
    }
    shuffle_strings(m, spare, ns);
    for (size_t i = 0; i < sizeof SPARE_KANA / sizeof SPARE_KANA[0]; i++) {
        bdm_buf b = {0};
        if (type == 4) {
            bdm_kana_to_romaji(SPARE_KANA[i], &b);
        } else {
            bdm_buf_adds(&b, SPARE_KANA[i]);
        }
        push(&spare, &ns, b.data);
    }
    for (int i = 0; i < ns && m->nchoices < want; i++) {
        if (!contains(m->choices, m->nchoices, spare[i])) {
            push(&m->choices, &m->nchoices, strdup(spare[i]));
        }
    }
    bdm_free_array(spare, ns);
    shuffle_choices(m);
}

JNIEXPORT jboolean JNICALL BDM_JNI(MixRecite, GenerageQuestionType)(JNIEnv *env, jobject o)
{
    mixrecite *m = self(env, o);
    if (m == NULL) {
        return JNI_FALSE;
    }
    clear_current(m);
    if (m->nqueue == 0 || word_item(m, m->queue[0].word) == NULL) {
        return JNI_FALSE;
    }
    m->cur = m->queue[0];
    m->has_current = 1;
    if (m->cur.type == 1 || m->cur.type == 6) {
        lay_out_picks(m);
    } else {
        lay_out_pieces(m);
    }
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL BDM_JNI(MixRecite, PrepareQuestion)(JNIEnv *env, jobject o)
{
    mixrecite *m = self(env, o);
    return m != NULL && m->has_current && (m->npicks > 1 || m->npieces > 0) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL BDM_JNI(MixRecite, CurrentQuestionType)(JNIEnv *env, jobject o)
{
    mixrecite *m = self(env, o);
    return m != NULL && m->has_current ? m->cur.type : -1;
}

JNIEXPORT jint JNICALL BDM_JNI(MixRecite, DataSize)(JNIEnv *env, jobject o)
{
    mixrecite *m = self(env, o);
    return m ? m->nqueue : 0;
}

/* The current question answered: the answer goes to the word, the question off the queue (a
 * wrong one back to its end unless wrong ones are removed). */
static void answer(JNIEnv *env, jobject o, jboolean right)
{
    mixrecite *m = self(env, o);
    if (m == NULL || m->nqueue == 0) {
        return;
    }
    question q = m->queue[0];
    cb_item *it = word_item(m, q.word);
    if (it != NULL) {
        cb_answer(m->book, it, right, (long) time(NULL));
    }
    memmove(m->queue, m->queue + 1, sizeof(question) * (size_t) (m->nqueue - 1));
    if (right || m->remove_wrong) {
        m->nqueue--;
    } else {
        m->queue[m->nqueue - 1] = q;
    }
}

static int cur_word(JNIEnv *env, jobject o)
{
    mixrecite *m = self(env, o);
    return m != NULL && m->has_current ? m->cur.word : -1;
}

static jstring cur_meaning(JNIEnv *env, jobject o)
{
    mixrecite *m = self(env, o);
    cb_item *it = m != NULL && m->has_current ? word_item(m, m->cur.word) : NULL;
    return bdm_jstring(env, it ? cb_meaning(m->book, it) : "");
}

static jstring cur_answer(JNIEnv *env, jobject o)
{
    mixrecite *m = self(env, o);
    return bdm_jstring(env, m != NULL && m->answer ? m->answer : "");
}

static jboolean answer_is(JNIEnv *env, jobject o, jstring s, int prefix)
{
    mixrecite *m = self(env, o);
    char *in = bdm_utf8(env, s);
    int ok = m != NULL && m->answer != NULL && in != NULL
             && (prefix ? strncmp(m->answer, in, strlen(in)) == 0 : strcmp(m->answer, in) == 0);
    free(in);
    return ok ? JNI_TRUE : JNI_FALSE;
}

static jobjectArray cur_choices(JNIEnv *env, jobject o, int ordered)
{
    mixrecite *m = self(env, o);
    if (m == NULL) {
        return bdm_string_array(env, NULL, 0);
    }
    return ordered ? bdm_string_array(env, m->pieces, m->npieces) : bdm_string_array(env, m->choices, m->nchoices);
}

/* The sentence (types 1, 6) or the combine row's translation (2, 5) of the current question. */
static jstring cur_sentence(JNIEnv *env, jobject o, int col)
{
    mixrecite *m = self(env, o);
    if (m == NULL || !m->has_current || m->cur.row < 0) {
        return bdm_jstring(env, "");
    }
    const cb_table *t = (m->cur.type == 2 || m->cur.type == 5) ? &m->combines : &m->sentences;
    char *s = cb_plain_sentence(cb_table_col(t, m->cur.row, col));
    jstring js = bdm_jstring(env, s);
    free(s);
    return js;
}

static jintArray cur_picks(JNIEnv *env, jobject o)
{
    mixrecite *m = self(env, o);
    int n = m ? m->npicks : 0;
    jintArray a = (*env)->NewIntArray(env, n);
    if (a != NULL && n > 0) {
        jint v[MAX_CHOICES];
        for (int i = 0; i < n; i++) {
            v[i] = m->picks[i];
        }
        (*env)->SetIntArrayRegion(env, a, 0, n, v);
    }
    return a;
}

static jint cur_right_pos(JNIEnv *env, jobject o)
{
    mixrecite *m = self(env, o);
    return m ? m->right_pos : 0;
}

/* The spelling (no suffix, M, R) and combine (Combine, CombineM) sets: the same members under
 * their own names. */
#define PIECE_SET(IDX, MOVE, EXPLAIN, ANSWER, CHOICES, ORDERED, CHECK, S) \
    JNIEXPORT jint JNICALL BDM_JNI(MixRecite, IDX##S)(JNIEnv *env, jobject o) \
    { return cur_word(env, o); } \
    JNIEXPORT void JNICALL BDM_JNI(MixRecite, MOVE##S)(JNIEnv *env, jobject o, jboolean right) \
    { answer(env, o, right); } \
    JNIEXPORT jstring JNICALL BDM_JNI(MixRecite, EXPLAIN##S)(JNIEnv *env, jobject o) \
    { return cur_meaning(env, o); } \
    JNIEXPORT jstring JNICALL BDM_JNI(MixRecite, ANSWER##S)(JNIEnv *env, jobject o) \
    { return cur_answer(env, o); } \
    JNIEXPORT jobjectArray JNICALL BDM_JNI(MixRecite, CHOICES##S)(JNIEnv *env, jobject o) \
    { return cur_choices(env, o, 0); } \
    JNIEXPORT jobjectArray JNICALL BDM_JNI(MixRecite, ORDERED##S)(JNIEnv *env, jobject o) \
    { return cur_choices(env, o, 1); } \
    JNIEXPORT jboolean JNICALL BDM_JNI(MixRecite, CHECK##S)(JNIEnv *env, jobject o, jstring s) \
    { return answer_is(env, o, s, 0); }

#define SPELL_SET(S) PIECE_SET(GetRightNoteBookIdx, MoveToNextQuestion, GetRightExplain, GetSpellAnswer, \
    GetSpellChoices, GetOrderedChoices, CheckChoiceMatch, S)

#define COMBINE_SET(S) PIECE_SET(GetRightNoteBookIdxCombine, MoveToNextQuestionCombine, GetRightExplainCombine, \
    GetCombineAnswer, GetCombineChoices, GetOrderedCombineChoices, CheckCombineChoiceMatch, S) \
    JNIEXPORT jstring JNICALL BDM_JNI(MixRecite, GetCombineAnswerTranslation##S)(JNIEnv *env, jobject o) \
    { return cur_sentence(env, o, 1); }

/* The choice (C) and sentence gap (no suffix) sets; the index is always the current question's. */
#define PICK_SET(S) \
    JNIEXPORT jintArray JNICALL BDM_JNI(MixRecite, GetSentenceChoices##S)(JNIEnv *env, jobject o) \
    { return cur_picks(env, o); } \
    JNIEXPORT jint JNICALL BDM_JNI(MixRecite, GetRightIdx##S)(JNIEnv *env, jobject o) \
    { return cur_right_pos(env, o); } \
    JNIEXPORT jstring JNICALL BDM_JNI(MixRecite, GetQuestionSentence##S)(JNIEnv *env, jobject o) \
    { return cur_sentence(env, o, 1); } \
    JNIEXPORT void JNICALL BDM_JNI(MixRecite, RemoveOneChoice##S)(JNIEnv *env, jobject o, jint i, jboolean right) \
    { answer(env, o, right); }

SPELL_SET()
SPELL_SET(M)
SPELL_SET(R)
COMBINE_SET()
COMBINE_SET(M)
PICK_SET()
PICK_SET(C)

JNIEXPORT jint JNICALL BDM_JNI(MixRecite, GetRightNoteBookIdxC)(JNIEnv *env, jobject o)
{
    return cur_word(env, o);
}

JNIEXPORT jstring JNICALL BDM_JNI(MixRecite, GetQuestionTranslation)(JNIEnv *env, jobject o)
{
    return cur_sentence(env, o, 2);
}

/* "Starts with": S spelling, M2 meaning spelling, none combine, M silent combine. */
#define STARTS_WITH(S) \
    JNIEXPORT jboolean JNICALL BDM_JNI(MixRecite, AnswerStartWith##S)(JNIEnv *env, jobject o, jstring s) \
    { return answer_is(env, o, s, 1); }

STARTS_WITH(S)
STARTS_WITH(M2)
STARTS_WITH()
STARTS_WITH(M)

/* ---- The session ---- */

static void free_libraries(mixrecite *m)
{
    cb_table_free(&m->kanji);
    cb_table_free(&m->sentences);
    cb_table_free(&m->combines);
}

JNIEXPORT void JNICALL BDM_JNI(MixRecite, Initial)(JNIEnv *env, jobject o)
{
    if (self(env, o) == NULL) {
        mixrecite *m = calloc(1, sizeof *m);
        m->remove_wrong = 1;
        m->seed = (unsigned) time(NULL) ^ (unsigned) (intptr_t) m;
        bdm_set_handle(env, o, (jlong) (intptr_t) m);
    }
}

JNIEXPORT void JNICALL BDM_JNI(MixRecite, Dispose)(JNIEnv *env, jobject o)
{
    mixrecite *m = self(env, o);
    if (m != NULL) {
        reset_queue(m, 0);
        free_libraries(m);
        free(m);
        bdm_set_handle(env, o, 0);
    }
}

JNIEXPORT jboolean JNICALL BDM_JNI(MixRecite, PrepareData)(JNIEnv *env, jobject o, jstring kanji_lib,
        jstring sentence_lib, jstring combine_dir)
{
    mixrecite *m = self(env, o);
    if (m == NULL) {
        return JNI_FALSE;
    }
    char *k = bdm_utf8(env, kanji_lib), *s = bdm_utf8(env, sentence_lib), *c = bdm_utf8(env, combine_dir);
    free_libraries(m);
    int ok = cb_table_read(k, CB_KANJI_MAGIC, &m->kanji);
    ok &= cb_table_read(s, CB_SENTENCE_MAGIC, &m->sentences);
    ok &= cb_table_read_dir(c, ".cmb", CB_COMBINE_MAGIC, &m->combines);
    free(k);
    free(s);
    free(c);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL BDM_JNI(MixRecite, SetRemoveWrong)(JNIEnv *env, jobject o, jboolean flag)
{
    mixrecite *m = self(env, o);
    if (m != NULL) {
        m->remove_wrong = flag;
    }
}

JNIEXPORT void JNICALL BDM_JNI(MixRecite, IncreaseReviewTurn)(JNIEnv *env, jobject o)
{
    mixrecite *m = self(env, o);
    for (int i = 0; m != NULL && i < m->nwords; i++) {
        cb_item *it = word_item(m, m->words[i]);
        if (it != NULL) {
            it->metal++;
            it->time = (long) time(NULL);
            m->book->changed = 1;
        }
    }
}

JNIEXPORT jobjectArray JNICALL BDM_JNI(MixRecite, GetToReciteWords)(JNIEnv *env, jobject o)
{
    mixrecite *m = self(env, o);
    int n = 0;
    char **keys = NULL;
    for (int i = 0; m != NULL && i < m->nwords; i++) {
        cb_item *it = word_item(m, m->words[i]);
        if (it != NULL) {
            push(&keys, &n, it->key);
        }
    }
    jobjectArray a = bdm_string_array(env, keys, n);
    free(keys);
    return a;
}

/* The sentences the session speaks: those of its sentence, choice and combine questions. */
JNIEXPORT jobjectArray JNICALL BDM_JNI(MixRecite, GetToReciteSentences)(JNIEnv *env, jobject o)
{
    mixrecite *m = self(env, o);
    int n = 0;
    char **all = NULL;
    for (int i = 0; m != NULL && i < m->nqueue; i++) {
        question *q = &m->queue[i];
        char *s = NULL;
        if (q->type == 1 || q->type == 6) {
            s = q->row >= 0 ? cb_plain_sentence(cb_table_col(&m->sentences, q->row, 1)) : NULL;
        } else if (q->type == 2 || q->type == 5) {
            bdm_buf b = {0};
            bdm_buf_adds(&b, "");
            for (int c = 2; c < m->combines.ncols[q->row]; c++) {
                bdm_buf_adds(&b, cb_table_col(&m->combines, q->row, c));
            }
            s = b.data;
        }
        if (s != NULL && !contains(all, n, s)) {
            push(&all, &n, s);
        } else {
            free(s);
        }
    }
    jobjectArray a = bdm_string_array(env, all, n);
    bdm_free_array(all, n);
    return a;
}

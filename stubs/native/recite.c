/*
 * Stand-in for the maker's native library BradeDexMobile, which can't be had: Recite, a recite
 * session over words of a NoteBook (its handle, GetPnb).
 *
 * Set(pnb, idx[], times, _, mode, _) queues the words at those selection positions (scenes and
 * repeats left out) in rounds: every word once a round, times rounds ("repeat_three": three).
 * The word in front is the one asked. ChooseRight takes it off the queue; ChooseWrong puts it back
 * three places later (or last), so a session ends only when every entry was answered right.
 * Answers are counted in the session and reach the book with ApplyChange (right and wrong counts,
 * the times of study, appearance and the last wrong answer); IncreaseReviewTurn adds a review turn
 * to each word of the session.
 */
#include "course_book.h"
#include "bdm.h"

#include <stdlib.h>
#include <string.h>
#include <time.h>

typedef struct {
    cb_book *book;
    int *words;       /* the session's words: indexes into the book's items */
    int *rights;      /* answers not yet applied, per word */
    int *wrongs;
    int nwords;
    int *queue;       /* indexes into words, the one asked first */
    int nqueue;
    unsigned seed;
} recite;

static recite *self(JNIEnv *env, jobject o)
{
    return (recite *) (intptr_t) bdm_get_handle(env, o);
}

static void clear(recite *r)
{
    free(r->words);
    free(r->rights);
    free(r->wrongs);
    free(r->queue);
    r->words = r->rights = r->wrongs = r->queue = NULL;
    r->nwords = r->nqueue = 0;
}

static cb_item *current(recite *r)
{
    return r && r->nqueue > 0 ? &r->book->items[r->words[r->queue[0]]] : NULL;
}

JNIEXPORT void JNICALL BDM_JNI(Recite, Initial)(JNIEnv *env, jobject o)
{
    recite *r = calloc(1, sizeof(recite));
    r->seed = (unsigned) time(NULL);
    bdm_set_handle(env, o, (jlong) (intptr_t) r);
}

JNIEXPORT void JNICALL BDM_JNI(Recite, Dispose)(JNIEnv *env, jobject o)
{
    recite *r = self(env, o);
    if (r != NULL) {
        clear(r);
        free(r);
        bdm_set_handle(env, o, 0);
    }
}

JNIEXPORT void JNICALL BDM_JNI(Recite, Set)(JNIEnv *env, jobject o, jlong pnb, jintArray idx, jint times,
                                          jint turn, jstring mode, jintArray lessons)
{
    recite *r = self(env, o);
    cb_book *b = cb_book_of(pnb);
    if (r == NULL) {
        return;
    }
    clear(r);
    r->book = b;
    int n = idx && b ? (*env)->GetArrayLength(env, idx) : 0;
    jint *ix = n ? (*env)->GetIntArrayElements(env, idx, NULL) : NULL;
    r->words = malloc(sizeof(int) * (size_t) (n + 1));
    for (int i = 0; i < n; i++) {
        cb_item *it = cb_show_item(b, ix[i]);
        if (it == NULL || it->cls != 'W') {
            continue;
        }
        int k = (int) (it - b->items), seen = 0;
        for (int j = 0; j < r->nwords; j++) {
            seen |= r->words[j] == k;
        }
        if (!seen) {
            r->words[r->nwords++] = k;
        }
    }
    if (ix) {
        (*env)->ReleaseIntArrayElements(env, idx, ix, JNI_ABORT);
    }
    char *m = bdm_utf8(env, mode);
    int rounds = m && strcmp(m, "repeat_three") == 0 ? 3 : times < 1 ? 1 : times;
    free(m);
    r->rights = calloc((size_t) r->nwords + 1, sizeof(int));
    r->wrongs = calloc((size_t) r->nwords + 1, sizeof(int));
    r->queue = malloc(sizeof(int) * (size_t) (r->nwords * rounds + 1));
    for (int round = 0; round < rounds; round++) {
        for (int j = 0; j < r->nwords; j++) {
            r->queue[r->nqueue++] = j;
        }
    }
}

JNIEXPORT jint JNICALL BDM_JNI(Recite, GetDataSize)(JNIEnv *env, jobject o)
{
    recite *r = self(env, o);
    return r ? r->nqueue : 0;
}

JNIEXPORT jstring JNICALL BDM_JNI(Recite, RightWordGet)(JNIEnv *env, jobject o)
{
    cb_item *it = current(self(env, o));
    return bdm_jstring(env, it ? it->key : "");
}

JNIEXPORT jstring JNICALL BDM_JNI(Recite, RightExplainGet)(JNIEnv *env, jobject o)
{
    recite *r = self(env, o);
    cb_item *it = current(r);
    return bdm_jstring(env, it ? cb_meaning(r->book, it) : "");
}

/* Another word's meaning for the choice: from the session, else from the rest of the book. */
JNIEXPORT jstring JNICALL BDM_JNI(Recite, WrongExplainGet)(JNIEnv *env, jobject o)
{
    recite *r = self(env, o);
    cb_item *it = current(r);
    if (it == NULL) {
        return bdm_jstring(env, "");
    }
    const char *right = cb_meaning(r->book, it);
    for (int pass = 0; pass < 2; pass++) {
        int n = pass == 0 ? r->nwords : r->book->nitems;
        int start = n ? (int) (rand_r(&r->seed) % (unsigned) n) : 0;
        for (int i = 0; i < n; i++) {
            cb_item *o2 = &r->book->items[pass == 0 ? r->words[(start + i) % n] : (start + i) % n];
            const char *m = cb_meaning(r->book, o2);
            if (o2->cls == 'W' && *m && strcmp(m, right) != 0) {
                return bdm_jstring(env, m);
            }
        }
    }
    return bdm_jstring(env, "");
}

JNIEXPORT void JNICALL BDM_JNI(Recite, ChooseRight)(JNIEnv *env, jobject o)
{
    recite *r = self(env, o);
    if (current(r) != NULL) {
        r->rights[r->queue[0]]++;
        memmove(r->queue, r->queue + 1, sizeof(int) * (size_t) --r->nqueue);
    }
}

JNIEXPORT void JNICALL BDM_JNI(Recite, ChooseWrong)(JNIEnv *env, jobject o)
{
    recite *r = self(env, o);
    if (current(r) != NULL) {
        int w = r->queue[0];
        int at = r->nqueue - 1 < 3 ? r->nqueue - 1 : 3;
        r->wrongs[w]++;
        memmove(r->queue, r->queue + 1, sizeof(int) * (size_t) at);
        r->queue[at] = w;
    }
}

JNIEXPORT void JNICALL BDM_JNI(Recite, ApplyChange)(JNIEnv *env, jobject o)
{
    recite *r = self(env, o);
    long t = (long) time(NULL);
    for (int j = 0; r && j < r->nwords; j++) {
        cb_item *it = &r->book->items[r->words[j]];
        for (; r->wrongs[j] > 0; r->wrongs[j]--) {
            cb_answer(r->book, it, 0, t);
        }
        for (; r->rights[j] > 0; r->rights[j]--) {
            cb_answer(r->book, it, 1, t);
        }
    }
}

JNIEXPORT void JNICALL BDM_JNI(Recite, IncreaseReviewTurn)(JNIEnv *env, jobject o)
{
    recite *r = self(env, o);
    for (int j = 0; r && j < r->nwords; j++) {
        cb_item *it = &r->book->items[r->words[j]];
        it->metal++;
        it->time = (long) time(NULL);
        r->book->changed = 1;
    }
}

JNIEXPORT jobjectArray JNICALL BDM_JNI(Recite, GetToReciteWords)(JNIEnv *env, jobject o)
{
    recite *r = self(env, o);
    int n = r ? r->nwords : 0;
    char **keys = malloc(sizeof(char *) * (size_t) (n + 1));
    for (int j = 0; j < n; j++) {
        keys[j] = r->book->items[r->words[j]].key;
    }
    jobjectArray a = bdm_string_array(env, keys, n);
    free(keys);
    return a;
}

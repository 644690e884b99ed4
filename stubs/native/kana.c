/*
 * Stand-in for the maker's native library BradeDexMobile, which can't be had: kana to romaji, the
 * work behind ToolKit.kanatoromaji.
 *
 * Hepburn, lower case, plain ASCII: し shi, ち chi, つ tsu, ふ fu, じ/ぢ ji, づ zu, を wo, ゐ i, ゑ e;
 * youon (きゃ kya, しゃ sha, ちょ cho, じゅ ju), the katakana sounds with small vowels (ファ fa, ティ ti,
 * ドゥ du, ウィ wi, シェ she, ヴァ va, クァ kwa, デュ dyu); っ doubles the next consonant (っち tchi) and
 * is dropped where none follows; ん is n, n' before a vowel or y; ー repeats the vowel before it.
 * は, へ and を are read by their letter, not as particles. Japanese punctuation and full-width ASCII
 * become ASCII (。 ".", 、 ", ", 「」『』 a double quote, ・ and the ideographic space " "); anything
 * else is kept.
 */
#include "bdm.h"

#include <stdio.h>
#include <string.h>

/* Romaji of the hiragana U+3041..U+3096; small kana carry the sound they stand for alone. */
static const char *const HIRAGANA[] = {
    "a", "a", "i", "i", "u", "u", "e", "e", "o", "o",                  /* ぁ..お */
    "ka", "ga", "ki", "gi", "ku", "gu", "ke", "ge", "ko", "go",        /* か..ご */
    "sa", "za", "shi", "ji", "su", "zu", "se", "ze", "so", "zo",       /* さ..ぞ */
    "ta", "da", "chi", "ji", "", "tsu", "zu", "te", "de", "to", "do",  /* た..ど (っ is handled apart) */
    "na", "ni", "nu", "ne", "no",                                      /* な..の */
    "ha", "ba", "pa", "hi", "bi", "pi", "fu", "bu", "pu",              /* は..ぷ */
    "he", "be", "pe", "ho", "bo", "po",                                /* へ..ぽ */
    "ma", "mi", "mu", "me", "mo",                                      /* ま..も */
    "ya", "ya", "yu", "yu", "yo", "yo",                                /* ゃ..よ */
    "ra", "ri", "ru", "re", "ro",                                      /* ら..ろ */
    "wa", "wa", "i", "e", "wo", "n", "vu", "ka", "ke"                  /* ゎ..ゖ */
};

#define SMALL_TSU 0x3063
#define N_KANA 0x3093

static int is_small_y(unsigned h)
{
    return h == 0x3083 || h == 0x3085 || h == 0x3087;
}

static int is_small_vowel(unsigned h)
{
    return h == 0x3041 || h == 0x3043 || h == 0x3045 || h == 0x3047 || h == 0x3049;
}

/* Katakana to the matching hiragana; 0 when cp is no kana at all. */
static unsigned to_hiragana(unsigned cp)
{
    if (cp >= 0x3041 && cp <= 0x3096) {
        return cp;
    }
    if (cp >= 0x30A1 && cp <= 0x30F6) {
        return cp - 0x60;
    }
    return 0;
}

static int is_vowel(char c)
{
    return c == 'a' || c == 'i' || c == 'u' || c == 'e' || c == 'o';
}

/* One syllable: a base kana joined with the small kana after it. */
static void join_small(const char *base, unsigned small, char *out)
{
    size_t n = strlen(base);
    char v = HIRAGANA[small - 0x3041][is_small_y(small) ? 1 : 0];
    char stem[8];
    memcpy(stem, base, n);
    stem[n - 1] = '\0';  /* the base without its vowel */
    char last = base[n - 1];

    if (is_small_y(small)) {
        if (strcmp(base, "shi") == 0 || strcmp(base, "chi") == 0 || strcmp(base, "ji") == 0) {
            sprintf(out, "%s%c", stem, v);                   /* sha, cho, ju */
        } else if (last == 'i' || strcmp(base, "te") == 0 || strcmp(base, "de") == 0
                   || strcmp(base, "fu") == 0 || strcmp(base, "vu") == 0) {
            sprintf(out, "%sy%c", stem, v);                  /* kya, dyu, fyu */
        } else {
            sprintf(out, "%sy%c", base, v);
        }
        return;
    }
    if (strcmp(base, "u") == 0) {
        sprintf(out, "w%c", v);                              /* wi, we, wo */
    } else if (v == 'e' && last == 'i') {
        if (strcmp(base, "shi") == 0 || strcmp(base, "chi") == 0 || strcmp(base, "ji") == 0) {
            sprintf(out, "%se", stem);                       /* she, che, je */
        } else {
            sprintf(out, "%sye", stem);                      /* ye, kye */
        }
    } else if (strcmp(base, "fu") == 0 || strcmp(base, "vu") == 0 || strcmp(base, "tsu") == 0) {
        sprintf(out, "%s%c", stem, v);                       /* fa, vi, tsa */
    } else if (strcmp(base, "ku") == 0 || strcmp(base, "gu") == 0) {
        sprintf(out, "%sw%c", stem, v);                      /* kwa, gwa */
    } else if ((strcmp(base, "te") == 0 || strcmp(base, "de") == 0) && v == 'i') {
        sprintf(out, "%si", stem);                           /* ti, di */
    } else if ((strcmp(base, "to") == 0 || strcmp(base, "do") == 0) && v == 'u') {
        sprintf(out, "%su", stem);                           /* tu, du */
    } else if ((strcmp(base, "su") == 0 || strcmp(base, "zu") == 0) && v == 'i') {
        sprintf(out, "%si", stem);                           /* si, zi */
    } else {
        sprintf(out, "%s%c", base, v);
    }
}

/* ASCII stand-ins for Japanese punctuation; NULL when cp is none. */
static const char *punctuation(unsigned cp)
{
    switch (cp) {
        case 0x3000: return " ";
        case 0x3001: return ", ";
        case 0x3002: return ".";
        case 0x300C: case 0x300D: case 0x300E: case 0x300F: return "\"";
        case 0x30FB: return " ";
        default: return NULL;
    }
}

void bdm_kana_to_romaji(const char *utf8, bdm_buf *out)
{
    const char *p = utf8;
    int sokuon = 0;      /* a っ waits for the next syllable */
    int pending_n = 0;   /* a ん waits to see whether n' is needed */
    bdm_buf_add(out, "", 0);

    while (*p) {
        const char *start = p;
        unsigned cp = bdm_next_cp(&p);
        unsigned h = to_hiragana(cp);
        char syl[16] = "";

        if (cp == 0x30F7 || cp == 0x30F8 || cp == 0x30F9 || cp == 0x30FA) {
            static const char *const VA[] = {"va", "vi", "ve", "vo"};
            strcpy(syl, VA[cp - 0x30F7]);
        } else if (h == SMALL_TSU) {
            if (pending_n) {
                bdm_buf_adds(out, "n");
                pending_n = 0;
            }
            sokuon = 1;
            continue;
        } else if (h == N_KANA) {
            if (pending_n) {
                bdm_buf_adds(out, "n");
            }
            sokuon = 0;
            pending_n = 1;
            continue;
        } else if (h != 0) {
            strcpy(syl, HIRAGANA[h - 0x3041]);
            const char *q = p;
            unsigned next = to_hiragana(bdm_next_cp(&q));
            if (!is_small_y(h) && !is_small_vowel(h) && (is_small_y(next) || is_small_vowel(next))) {
                join_small(HIRAGANA[h - 0x3041], next, syl);
                p = q;
            }
        }

        if (syl[0] != '\0') {
            if (pending_n) {
                bdm_buf_adds(out, (is_vowel(syl[0]) || syl[0] == 'y') ? "n'" : "n");
                pending_n = 0;
            }
            if (sokuon && !is_vowel(syl[0])) {
                bdm_buf_add(out, strncmp(syl, "ch", 2) == 0 ? "t" : syl, 1);
            }
            sokuon = 0;
            bdm_buf_adds(out, syl);
            continue;
        }

        if (pending_n) {
            bdm_buf_adds(out, "n");
            pending_n = 0;
        }
        sokuon = 0;
        if (cp == 0x30FC) {
            // The long-vowel mark lengthens the vowel just written.
            if (out->len > 0 && is_vowel(out->data[out->len - 1])) {
                bdm_buf_add(out, &out->data[out->len - 1], 1);
            } else {
                bdm_buf_adds(out, "-");
            }
        } else if (punctuation(cp) != NULL) {
            bdm_buf_adds(out, punctuation(cp));
        } else if (cp >= 0xFF01 && cp <= 0xFF5E) {
            char c = (char) (cp - 0xFEE0);
            bdm_buf_add(out, &c, 1);
        } else {
            bdm_buf_add(out, start, (size_t) (p - start));
        }
    }
    if (pending_n) {
        bdm_buf_adds(out, "n");
    }
}

/*
 * Stand-in for the native word segmenter library "jniseg" behind com.evrovan.nlp.wordseg, which
 * no registry serves (see README, "Stand-ins"). It implements the native methods that
 * WordSegmentorJNI, POSTaggerJNI, CoreSegmentor and IndexSegmentor declare, with a plain rule
 * segmenter: a run of letters or of digits (half- or full-width) is one word, each Chinese
 * character or kana is a word, each other visible character is a punctuation word, and spaces
 * separate words. Each word gets a part-of-speech tag: m (number), nx (letters), w (punctuation),
 * a small table for common Chinese function characters (u, r, v, p, c, d), n for the other
 * Chinese characters, x for anything else.
 * Built by stubs/pom.xml with gcc and the JDK's JNI headers into stubs/target/native.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

enum { T_SPACE, T_HAN, T_KANA, T_ALPHA, T_DIGIT, T_PUNCT, T_OTHER };

typedef struct {
    int maxLen;
    int pos;      /* tag words */
    int nameRec;  /* accepted, no effect */
    int filt;     /* drop punctuation words */
    int level;    /* accepted, no effect */
} Seg;

typedef struct {
    int maxLen;
    jchar *chars;
} Buf;

static int classify(jchar c) {
    if (c == ' ' || c == '\t' || c == '\r' || c == '\n' || c == 0x3000 || c == 0xA0) return T_SPACE;
    if ((c >= '0' && c <= '9') || (c >= 0xFF10 && c <= 0xFF19)) return T_DIGIT;
    if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= 0xFF21 && c <= 0xFF3A)
        || (c >= 0xFF41 && c <= 0xFF5A) || (c >= 0xC0 && c <= 0x24F && c != 0xD7 && c != 0xF7)
        || (c >= 0x370 && c <= 0x4FF)) return T_ALPHA;
    if ((c >= 0x4E00 && c <= 0x9FFF) || (c >= 0x3400 && c <= 0x4DBF) || (c >= 0xF900 && c <= 0xFAFF))
        return T_HAN;
    if (c >= 0x3040 && c <= 0x30FF) return T_KANA;
    if ((c >= 0x21 && c <= 0x7E) || (c >= 0xA1 && c <= 0xBF) || (c >= 0x2000 && c <= 0x206F)
        || (c >= 0x3001 && c <= 0x303F) || (c >= 0xFF01 && c <= 0xFF65)) return T_PUNCT;
    return T_OTHER;
}

static const char *han_tag(jchar c) {
    static const jchar u[] = {0x7684, 0x5730, 0x5F97, 0x4E86, 0x7740, 0x8FC7, 0};         /* 的地得了着过 */
    static const jchar r[] = {0x6211, 0x4F60, 0x4ED6, 0x5979, 0x5B83, 0x4EEC, 0x8FD9, 0x90A3, 0}; /* 我你他她它们这那 */
    static const jchar v[] = {0x662F, 0x6709, 0x4F1A, 0x8981, 0}; /* 是有会要 */
    static const jchar p[] = {0x5728, 0x4ECE, 0x5BF9, 0x628A, 0x88AB, 0x5411, 0}; /* 在从对把被向 */
    static const jchar cj[] = {0x548C, 0x4E0E, 0x6216, 0x4F46, 0x800C, 0}; /* 和与或但而 */
    static const jchar d[] = {0x4E0D, 0x5F88, 0x4E5F, 0x90FD, 0x5C31, 0x8FD8, 0x6700, 0}; /* 不很也都就还最 */
    static const jchar m[] = {0x4E00, 0x4E8C, 0x4E09, 0x56DB, 0x4E94, 0x516D, 0x4E03, 0x516B,
                              0x4E5D, 0x5341, 0x767E, 0x5343, 0x4E07, 0x96F6, 0}; /* 一二三四五六七八九十百千万零 */
    static const struct { const jchar *set; const char *tag; } table[] = {
        {u, "u"}, {r, "r"}, {v, "v"}, {p, "p"}, {cj, "c"}, {d, "d"}, {m, "m"}};
    size_t i;
    const jchar *s;
    for (i = 0; i < sizeof(table) / sizeof(table[0]); i++)
        for (s = table[i].set; *s; s++)
            if (*s == c) return table[i].tag;
    return "n";
}

/* The tag of a word of n chars. */
static const char *word_tag(const jchar *w, int n) {
    int i, t;
    if (n <= 0) return "x";
    t = classify(w[0]);
    for (i = 1; i < n; i++)
        if (classify(w[i]) != t) return "x";
    switch (t) {
    case T_DIGIT: return "m";
    case T_ALPHA: return "nx";
    case T_PUNCT: return "w";
    case T_HAN: return n == 1 ? han_tag(w[0]) : "n";
    default: return "x";
    }
}

/* Cuts s[0..n) into words: start offsets and lengths into off/len (each sized n), returns the
 * count. */
static int cut(const jchar *s, int n, int *off, int *len, int *type) {
    int i = 0, k = 0;
    while (i < n) {
        int t = classify(s[i]);
        int j = i + 1;
        if (t == T_SPACE) { i++; continue; }
        if (t == T_ALPHA || t == T_DIGIT)
            while (j < n && classify(s[j]) == t) j++;
        else if (t == T_OTHER && s[i] >= 0xD800 && s[i] <= 0xDBFF && j < n)
            j++; /* a surrogate pair stays one word */
        off[k] = i; len[k] = j - i; type[k] = t; k++;
        i = j;
    }
    return k;
}

/* ---- Java helpers ---- */

static jboolean list_add(JNIEnv *env, jobject list, jobject o) {
    jclass cls = (*env)->FindClass(env, "java/util/List");
    jmethodID add = (*env)->GetMethodID(env, cls, "add", "(Ljava/lang/Object;)Z");
    jboolean r = (*env)->CallBooleanMethod(env, list, add, o);
    (*env)->DeleteLocalRef(env, cls);
    return r;
}

static void list_add_str(JNIEnv *env, jobject list, const jchar *s, int n) {
    jstring js = (*env)->NewString(env, s, n);
    list_add(env, list, js);
    (*env)->DeleteLocalRef(env, js);
}

static void list_add_cstr(JNIEnv *env, jobject list, const char *s) {
    jstring js = (*env)->NewStringUTF(env, s);
    list_add(env, list, js);
    (*env)->DeleteLocalRef(env, js);
}

static void list_add_int(JNIEnv *env, jobject list, int v) {
    jclass cls = (*env)->FindClass(env, "java/lang/Integer");
    jmethodID valueOf = (*env)->GetStaticMethodID(env, cls, "valueOf", "(I)Ljava/lang/Integer;");
    jobject o = (*env)->CallStaticObjectMethod(env, cls, valueOf, (jint) v);
    list_add(env, list, o);
    (*env)->DeleteLocalRef(env, o);
    (*env)->DeleteLocalRef(env, cls);
}

/* Segments str into the lists that are not NULL; returns JNI_FALSE for a missing segmenter or an
 * input longer than its maximum length. */
static jboolean seg_lists(JNIEnv *env, Seg *seg, Buf *buf, jstring str, jobject words,
                          jobject opts, jobject etypes, jobject tags) {
    int n, k, i, *off, *len, *type;
    if (seg == NULL || str == NULL || words == NULL) return JNI_FALSE;
    n = (*env)->GetStringLength(env, str);
    if (n > seg->maxLen || (buf != NULL && n > buf->maxLen)) return JNI_FALSE;
    jchar *s = buf != NULL ? buf->chars : malloc(sizeof(jchar) * (n + 1));
    (*env)->GetStringRegion(env, str, 0, n, s);
    off = malloc(sizeof(int) * (n + 1) * 3);
    len = off + n + 1;
    type = len + n + 1;
    k = cut(s, n, off, len, type);
    for (i = 0; i < k; i++) {
        if (seg->filt && type[i] == T_PUNCT) continue;
        list_add_str(env, words, s + off[i], len[i]);
        if (opts != NULL) list_add_cstr(env, opts, type[i] == T_PUNCT ? "1" : "0");
        if (etypes != NULL) list_add_int(env, etypes, type[i]);
        if (tags != NULL) list_add_cstr(env, tags, seg->pos ? word_tag(s + off[i], len[i]) : "");
    }
    free(off);
    if (buf == NULL) free(s);
    return JNI_TRUE;
}

/* Fills terms with TermInfo objects for the words (punctuation is left out, as a gap between
 * terms), and outstr with the input in the form the offsets refer to: full-width ASCII forms
 * folded to half width and every space as U+3000, so the length stays the same. */
static jboolean seg_terms(JNIEnv *env, Seg *seg, Buf *buf, jstring str, jobject terms,
                          jobject outstr) {
    int n, k, i, *off, *len, *type;
    jclass cls;
    jmethodID ctor;
    if (seg == NULL || buf == NULL || str == NULL || terms == NULL) return JNI_FALSE;
    n = (*env)->GetStringLength(env, str);
    if (n > seg->maxLen || n > buf->maxLen) return JNI_FALSE;
    (*env)->GetStringRegion(env, str, 0, n, buf->chars);
    for (i = 0; i < n; i++) {
        jchar c = buf->chars[i];
        if (c >= 0xFF01 && c <= 0xFF5E) buf->chars[i] = c - 0xFEE0;
        else if (classify(c) == T_SPACE) buf->chars[i] = 0x3000;
    }
    cls = (*env)->FindClass(env, "com/evrovan/nlp/wordseg/TermInfo");
    if (cls == NULL) return JNI_FALSE;
    ctor = (*env)->GetMethodID(env, cls, "<init>", "()V");
    off = malloc(sizeof(int) * (n + 1) * 3);
    len = off + n + 1;
    type = len + n + 1;
    k = cut(buf->chars, n, off, len, type);
    for (i = 0; i < k; i++) {
        const jchar *w = buf->chars + off[i];
        const char *tag = word_tag(w, len[i]);
        unsigned long h = 2166136261UL;
        int j;
        jobject t;
        jstring jtag;
        if (type[i] == T_PUNCT) continue;
        for (j = 0; j < len[i]; j++) h = ((h ^ w[j]) * 16777619UL) & 0xFFFFFFFFUL;
        t = (*env)->NewObject(env, cls, ctor);
        /* 24 bits of an FNV-1a hash: the high byte, which marks a term with a second id, stays 0 */
        (*env)->SetLongField(env, t, (*env)->GetFieldID(env, cls, "termID", "J"), (jlong) (h & 0xFFFFFF));
        (*env)->SetLongField(env, t, (*env)->GetFieldID(env, cls, "occurrence", "J"), (jlong) off[i]);
        (*env)->SetIntField(env, t, (*env)->GetFieldID(env, cls, "len", "I"), len[i]);
        (*env)->SetIntField(env, t, (*env)->GetFieldID(env, cls, "termType", "I"), type[i]);
        (*env)->SetLongField(env, t, (*env)->GetFieldID(env, cls, "pos", "J"), (jlong) tag[0]);
        jtag = (*env)->NewStringUTF(env, tag);
        (*env)->SetObjectField(env, t, (*env)->GetFieldID(env, cls, "str_pos", "Ljava/lang/String;"), jtag);
        list_add(env, terms, t);
        (*env)->DeleteLocalRef(env, jtag);
        (*env)->DeleteLocalRef(env, t);
    }
    free(off);
    if (outstr != NULL) list_add_str(env, outstr, buf->chars, n);
    (*env)->DeleteLocalRef(env, cls);
    return JNI_TRUE;
}

static Seg *seg_new(int maxLen) {
    Seg *s;
    if (maxLen <= 0) return NULL;
    s = calloc(1, sizeof(Seg));
    s->maxLen = maxLen;
    s->pos = 1;
    return s;
}

static Buf *buf_new(int maxLen) {
    Buf *b;
    if (maxLen <= 0) return NULL;
    b = malloc(sizeof(Buf));
    b->maxLen = maxLen;
    b->chars = malloc(sizeof(jchar) * (maxLen + 1));
    return b;
}

static void seg_setup(Seg *s, jboolean pos, jboolean nameRec, jboolean filt, jint level) {
    if (s == NULL) return;
    s->pos = pos;
    s->nameRec = nameRec;
    s->filt = filt;
    s->level = level;
}

#define HSEG(h) ((Seg *) (intptr_t) (h))
#define HBUF(h) ((Buf *) (intptr_t) (h))

/* ---- handle-based segmenters: CoreSegmentor and IndexSegmentor ---- */

#define HANDLE_METHODS(CLS)                                                                        \
JNIEXPORT jlong JNICALL Java_com_evrovan_nlp_wordseg_##CLS##_createWordSeg(JNIEnv *env, jclass c, jint max) { \
    return (jlong) (intptr_t) seg_new(max); }                                                      \
JNIEXPORT jlong JNICALL Java_com_evrovan_nlp_wordseg_##CLS##_createBuf(JNIEnv *env, jclass c, jint max) { \
    return (jlong) (intptr_t) buf_new(max); }                                                      \
JNIEXPORT jboolean JNICALL Java_com_evrovan_nlp_wordseg_##CLS##_releaseWordSeg(JNIEnv *env, jclass c, jlong h) { \
    return h != 0 ? (free(HSEG(h)), JNI_TRUE) : JNI_FALSE; }                               \
JNIEXPORT jboolean JNICALL Java_com_evrovan_nlp_wordseg_##CLS##_releaseBuf(JNIEnv *env, jclass c, jlong h) { \
    return h != 0 ? (free(HBUF(h)->chars), free(HBUF(h)), JNI_TRUE) : JNI_FALSE; }          \
JNIEXPORT void JNICALL Java_com_evrovan_nlp_wordseg_##CLS##_setupSegmentor(JNIEnv *env, jclass c, jlong h, \
        jboolean pos, jboolean nameRec, jboolean filt, jint level) {                               \
    seg_setup(HSEG(h), pos, nameRec, filt, level); }

HANDLE_METHODS(CoreSegmentor)
HANDLE_METHODS(IndexSegmentor)

JNIEXPORT jboolean JNICALL Java_com_evrovan_nlp_wordseg_CoreSegmentor_segment(JNIEnv *env, jclass c,
        jlong sh, jlong bh, jstring str, jobject words, jobject tags) {
    return seg_lists(env, HSEG(sh), HBUF(bh), str, words, NULL, NULL, tags);
}

JNIEXPORT jboolean JNICALL Java_com_evrovan_nlp_wordseg_CoreSegmentor_segment_1opt(JNIEnv *env, jclass c,
        jlong sh, jlong bh, jstring str, jobject words, jobject opts, jobject tags) {
    return seg_lists(env, HSEG(sh), HBUF(bh), str, words, opts, NULL, tags);
}

JNIEXPORT jboolean JNICALL Java_com_evrovan_nlp_wordseg_CoreSegmentor_segment_1etype(JNIEnv *env, jclass c,
        jlong sh, jlong bh, jstring str, jobject words, jobject etypes, jobject tags) {
    return seg_lists(env, HSEG(sh), HBUF(bh), str, words, NULL, etypes, tags);
}

JNIEXPORT jboolean JNICALL Java_com_evrovan_nlp_wordseg_IndexSegmentor_segment(JNIEnv *env, jclass c,
        jlong sh, jlong bh, jstring str, jobject terms, jint keyfield) {
    return seg_terms(env, HSEG(sh), HBUF(bh), str, terms, NULL);
}

JNIEXPORT jboolean JNICALL Java_com_evrovan_nlp_wordseg_IndexSegmentor_segmentOutstr(JNIEnv *env, jclass c,
        jlong sh, jlong bh, jstring str, jobject terms, jobject outstr, jint keyfield) {
    return seg_terms(env, HSEG(sh), HBUF(bh), str, terms, outstr);
}

/* ---- the one static segmenter and tagger of WordSegmentorJNI and POSTaggerJNI ---- */

static Seg *global_seg = NULL;
static int tagger_ready = 0;

JNIEXPORT jboolean JNICALL Java_com_evrovan_nlp_wordseg_WordSegmentorJNI_initWordSeg(JNIEnv *env, jclass c, jint max) {
    if (global_seg != NULL) free(global_seg);
    global_seg = seg_new(max);
    return global_seg != NULL;
}

JNIEXPORT jboolean JNICALL Java_com_evrovan_nlp_wordseg_WordSegmentorJNI_releaseWordSeg(JNIEnv *env, jclass c) {
    if (global_seg == NULL) return JNI_FALSE;
    free(global_seg);
    global_seg = NULL;
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_evrovan_nlp_wordseg_WordSegmentorJNI_setupSegmentor(JNIEnv *env, jclass c,
        jboolean pos, jboolean nameRec, jboolean filt, jint level) {
    seg_setup(global_seg, pos, nameRec, filt, level);
}

JNIEXPORT jboolean JNICALL Java_com_evrovan_nlp_wordseg_WordSegmentorJNI_segment(JNIEnv *env, jclass c,
        jstring str, jobject words, jobject tags) {
    return seg_lists(env, global_seg, NULL, str, words, NULL, NULL, tags);
}

JNIEXPORT jboolean JNICALL Java_com_evrovan_nlp_wordseg_WordSegmentorJNI_segment_1opt(JNIEnv *env, jclass c,
        jstring str, jobject words, jobject opts, jobject tags) {
    return seg_lists(env, global_seg, NULL, str, words, opts, NULL, tags);
}

JNIEXPORT jboolean JNICALL Java_com_evrovan_nlp_wordseg_WordSegmentorJNI_segment_1etype(JNIEnv *env, jclass c,
        jstring str, jobject words, jobject etypes, jobject tags) {
    return seg_lists(env, global_seg, NULL, str, words, NULL, etypes, tags);
}

JNIEXPORT jboolean JNICALL Java_com_evrovan_nlp_wordseg_POSTaggerJNI_initPOSTagger(JNIEnv *env, jclass c, jint max) {
    tagger_ready = max > 0;
    return tagger_ready ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_evrovan_nlp_wordseg_POSTaggerJNI_releasePOSTagger(JNIEnv *env, jclass c) {
    jboolean was = tagger_ready ? JNI_TRUE : JNI_FALSE;
    tagger_ready = 0;
    return was;
}

/* Tags each word of the list by its characters; fails before initPOSTagger. */
JNIEXPORT jboolean JNICALL Java_com_evrovan_nlp_wordseg_POSTaggerJNI_tag(JNIEnv *env, jclass c,
        jobject words, jobject tags) {
    jclass lcls;
    jmethodID size, get;
    jint n, i;
    if (!tagger_ready || words == NULL || tags == NULL) return JNI_FALSE;
    lcls = (*env)->FindClass(env, "java/util/List");
    size = (*env)->GetMethodID(env, lcls, "size", "()I");
    get = (*env)->GetMethodID(env, lcls, "get", "(I)Ljava/lang/Object;");
    n = (*env)->CallIntMethod(env, words, size);
    for (i = 0; i < n; i++) {
        jstring w = (jstring) (*env)->CallObjectMethod(env, words, get, i);
        const jchar *s;
        jsize len;
        if (w == NULL) { list_add_cstr(env, tags, "x"); continue; }
        len = (*env)->GetStringLength(env, w);
        s = (*env)->GetStringChars(env, w, NULL);
        list_add_cstr(env, tags, word_tag(s, len));
        (*env)->ReleaseStringChars(env, w, s);
        (*env)->DeleteLocalRef(env, w);
    }
    (*env)->DeleteLocalRef(env, lcls);
    return JNI_TRUE;
}

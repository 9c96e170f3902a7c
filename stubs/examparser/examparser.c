/*
 * examparser.c -- a stand-in for the unavailable native exam decoder.
 *
 * The real native library behind ExamFileReader cannot be had, so this file implements every
 * native method of com.bradebex.vcemobileandroid.examparser.ExamFileReader over a plain text
 * exam format defined below. It is one self-contained C file with no dependencies besides JNI.
 * It keeps no global mutable state: every call reads and parses the exam file again, so any
 * number of readers (and threads) can use it at once. releaseParserData has nothing to free.
 *
 * ============================================================================================
 * THE EXAM FILE FORMAT
 * ============================================================================================
 *
 * UTF-8 text (an optional UTF-8 byte order mark is skipped; NUL bytes and invalid UTF-8 make
 * the file invalid). Lines end with "\n" or "\r\n"; trailing spaces and tabs are ignored.
 * Structural keywords and keys start in column 0.
 *
 * Fixed header, exactly these four lines in this order:
 *
 *   EXAMFILE <kind>            kind: standard | casestudy | vcem
 *   number: <exam number>      non-empty
 *   name: <exam name>          non-empty
 *   passing: <score>           passing score in tenths of a percent, 0..1000 (725 = 72.5 %)
 *
 * Then, in any order but all before the first "variant:" line:
 *
 *   description                optional, at most once; the following lines are the
 *   <any text line>            description text verbatim (a blank line starts a new
 *   ...                        paragraph) up to a line that is exactly "end"
 *   end
 *
 *   section: <id> <name>       a section; id is an integer >= 0, unique; name non-empty
 *
 * Then the body: one or more variants, each followed by its question records:
 *
 *   variant: <name>            starts a variant (an "exam" of the file); name non-empty;
 *                              every variant must hold at least one question
 *   question                   starts a question record; the byte offset of this line from
 *   <field lines>              the start of the file is the question's offset
 *   end                        closes the record
 *
 * Blank lines and lines starting with "#" are ignored between and inside records (but not in
 * the description block, where every line is text).
 *
 * Question record fields ("key: value"; the value is trimmed):
 *
 *   section: <id>              section id, must be declared by a "section:" line, or -1;
 *                              optional, default -1 (question without section)
 *   type: single|multiple      optional; default: single when exactly one answer is correct,
 *                              else multiple; "single" requires exactly one correct answer
 *   shuffle: yes|no            whether answer shuffling is allowed; optional, default yes
 *   text: <text>               question text, one paragraph per line; at least one line
 *   answer: <L> <+|-> <text>   an answer: letter, "+" correct / "-" wrong, non-empty text;
 *                              letters must run A, B, C, ... in order (1 to 26 answers);
 *                              at least one answer must be correct
 *   image: <name> | <image>    an image the text can show with "[image:<name>]" (in text,
 *                              casetext and explanation lines); name is [A-Za-z0-9_.-]{1,64},
 *                              unique in the record; a reference to an undeclared name is an
 *                              error, "[image:" not followed by "<name>]" is plain text
 *   exhibit: <title> | <image> an exhibit (non-empty title); any number, in order
 *   casestudy: <title>         the question's case study (at most one), non-empty title
 *   casetext: <text>           case study text, one paragraph per line (needs casestudy:)
 *   explanation: <text>        explanation shown with the correct answer, one paragraph per
 *                              line; optional
 *
 * Any other line inside a record is an error. All text is plain text: it is HTML-escaped.
 *
 * <image> is one of
 *   png <base64>               an inline PNG file (standard base64, "=" padding optional);
 *                              the decoded bytes must start with the PNG signature
 *   solid <W>x<H> <RRGGBB>     a W x H solid-colour PNG (1..1024 each) that this library
 *                              encodes itself, e.g. "solid 64x48 3366cc"
 *
 * A file is valid only if all of the above holds and it has at least one question.
 *
 * Sample (stubs/examparser/sample.vce is a longer one):
 *
 *   EXAMFILE standard
 *   number: DEMO-100
 *   name: Tiny exam
 *   passing: 700
 *   description
 *   Two questions about colours.
 *   end
 *   section: 1 Colours
 *   variant: Exam A
 *   question
 *   section: 1
 *   text: Which colour is shown? [image:swatch]
 *   image: swatch | solid 16x16 ff0000
 *   answer: A + Red
 *   answer: B - Blue
 *   explanation: The swatch is pure red.
 *   end
 *   question
 *   type: multiple
 *   shuffle: no
 *   text: Which two are primary colours of light?
 *   answer: A + Green
 *   answer: B - Yellow
 *   answer: C + Blue
 *   exhibit: Colour wheel | solid 64x48 3366cc
 *   casestudy: Paint shop
 *   casetext: A small paint shop mixes colours to order.
 *   end
 *
 * ============================================================================================
 * WHAT EACH NATIVE METHOD DOES
 * ============================================================================================
 *
 * isVceStandard / isVceCaseStudy / isVcem (path)
 *     Look at line 1 only: true when it is "EXAMFILE standard" / "casestudy" / "vcem".
 * validate(path, flags)
 *     true when the whole file parses (any kind, case-study files included); flags are
 *     ignored. false for a missing/unreadable file or anything not matching the format.
 * preparseExamFile(path) -> ExamStructure, or null when the file is not valid
 *     mExamNumber, mExamName, mPassingScore (as written, tenths of a percent),
 *     mHasDescription, mDescriptionOffset (byte offset of the "description" line, -1 if none),
 *     mExams: ArrayList<ExamVariant> in file order (mExamVariantName, mQuestionsOffsets:
 *       ArrayList<Integer> of the variant's question offsets in file order),
 *     mSections: ArrayList<ExamSection> in declaration order (mSectionName, mSectionId,
 *       mQuestionsOffsets: offsets of the questions with that section id, in file order).
 *     Objects are made through their private no-arg constructors, so field initialisers
 *     (mRealQuestionCount = -1, ...) keep their values.
 * getQuestionSectionId(path, offset)
 *     The section id of the question record at that offset; -1 for a question without
 *     section, and also -1 when the file is invalid or no record starts at that offset.
 * getQuestion(cacheDirPath, path, offset, exhibitsTitle, caseStudyTitle, yourAnswerTitle,
 *             correctAnswerTitle) -> Question, or null (invalid file, no record at offset,
 *             or a file could not be written)
 *     cacheDirPath is the per-question folder "<app cache dir>/<offset>/" made by the Java
 *     side (created here if missing). Writes into it:
 *       question.html       the question page (uses style.css, jquery.js, lib.js and
 *                           input_icons_sprite.png copied there by the Java side)
 *       image_<n>.png       the n-th "image:" of the record (n from 1)
 *       exhibit_<n>.png     the n-th "exhibit:" of the record (n from 1)
 *       casestudy.html      the case study page, when the record has one
 *     Returned Question: mQuestionOffset, mFileName = "question.html", mSectionId,
 *     mIsSingleChoiceQuestion, mIsAnswersShufflingAllowed, mAnswers (ArrayList<Answer> in
 *     letter order: mLetter, mPositionLetter = mLetter, mIsCorrected), mExhibits
 *     (ArrayList<Exhibit>, empty when none: mTitle, mFileName = "exhibit_<n>.png"),
 *     mCaseStudy (null when none: mTitle, mFileName = "casestudy.html"). The other fields keep
 *     their initial values (mIsMarked false, mShuffledAnswersOrder null, no answer checked).
 *     All these file names are relative to the question folder; callers prefix "<offset>/"
 *     to get a path under the app cache dir (HtmlView.loadQuestion, CaseStudyActivity,
 *     ExhibitsActivity do).
 *     Images in the pages carry a data-src attribute, which lib.js reports as imageSrc when
 *     one is tapped: on question.html it is the bare file name ("image_1.png"; QuestionFragment
 *     prefixes the offset), on casestudy.html it is "<folder>/image_1.png", relative to the
 *     app cache dir (CaseStudyActivity passes it straight to ImageViewerActivity). <folder> is
 *     the last component of cacheDirPath, i.e. the offset.
 * getExamDescription(cacheDirPath, path, descriptionOffset, parserStyles)
 *     Returns the description as a complete HTML document (text, not a file name), ready for
 *     HtmlView.loadData; the same HTML is also written to <cacheDirPath>description.html
 *     (loadable with HtmlView.loadAddress("description.html")). Returns null when the file
 *     is invalid or descriptionOffset is not the offset of its description. parserStyles is
 *     accepted and ignored.
 * releaseParserData()
 *     Nothing is kept between calls, so nothing to free.
 *
 * Setting the environment variable EXAMPARSER_DEBUG makes validation errors print to stderr.
 */

#include <jni.h>

#include <stddef.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/types.h>

#define PKG "com/bradebex/vcemobileandroid/examparser/"
#define MAX_ANSWERS 26
#define MAX_FILE_SIZE (64L * 1024L * 1024L)
#define MAX_SOLID_SIDE 1024L
#define MAX_IMAGE_NAME 64

enum { KIND_NONE = 0, KIND_STANDARD, KIND_CASESTUDY, KIND_VCEM };
enum { CHOICE_UNSET = 0, CHOICE_SINGLE, CHOICE_MULTIPLE };

/* ------------------------------------------------------------------------------------------ */
/* Small helpers: spans, growable arrays, byte buffers                                        */
/* ------------------------------------------------------------------------------------------ */

typedef struct {
    const char *s;
    size_t n;
} Span;

static Span span_make(const char *s, size_t n)
{
    Span r;
    r.s = s;
    r.n = n;
    return r;
}

static int is_blank_char(char c)
{
    return c == ' ' || c == '\t';
}

static Span span_rtrim(Span a)
{
    while (a.n > 0 && is_blank_char(a.s[a.n - 1])) {
        a.n--;
    }
    return a;
}

static Span span_trim(Span a)
{
    while (a.n > 0 && is_blank_char(a.s[0])) {
        a.s++;
        a.n--;
    }
    return span_rtrim(a);
}

static int span_eq(Span a, const char *lit)
{
    size_t n = strlen(lit);
    return a.n == n && (n == 0 || memcmp(a.s, lit, n) == 0);
}

static int span_eq_span(Span a, Span b)
{
    return a.n == b.n && (a.n == 0 || memcmp(a.s, b.s, a.n) == 0);
}

/* "key: value" with the key in column 0; value is trimmed. */
static int key_value(Span line, const char *key, Span *value)
{
    size_t k = strlen(key);
    if (line.n <= k || memcmp(line.s, key, k) != 0 || line.s[k] != ':') {
        return 0;
    }
    *value = span_trim(span_make(line.s + k + 1, line.n - k - 1));
    return 1;
}

/* Strict decimal integer, optional leading '-', within [min, max]. */
static int parse_long(Span a, long min, long max, long *out)
{
    size_t i = 0;
    int negative = 0;
    long v = 0;
    if (a.n == 0) {
        return 0;
    }
    if (a.s[0] == '-') {
        negative = 1;
        i = 1;
        if (a.n == 1) {
            return 0;
        }
    }
    for (; i < a.n; i++) {
        char c = a.s[i];
        if (c < '0' || c > '9') {
            return 0;
        }
        if (v > 100000000000L) {
            return 0;
        }
        v = v * 10 + (c - '0');
    }
    if (negative) {
        v = -v;
    }
    if (v < min || v > max) {
        return 0;
    }
    *out = v;
    return 1;
}

static void *grow(void *items, size_t *cap, size_t need, size_t elem)
{
    size_t c;
    void *p;
    if (need <= *cap && items != NULL) {
        return items;
    }
    c = *cap ? *cap : 8;
    while (c < need) {
        if (c > SIZE_MAX / 2 / elem) {
            return NULL;
        }
        c *= 2;
    }
    p = realloc(items, c * elem);
    if (p != NULL) {
        *cap = c;
    }
    return p;
}

typedef struct {
    Span *v;
    size_t n, cap;
} SpanList;

static int span_list_push(SpanList *l, Span s)
{
    void *p = grow(l->v, &l->cap, l->n + 1, sizeof *l->v);
    if (p == NULL) {
        return 0;
    }
    l->v = p;
    l->v[l->n++] = s;
    return 1;
}

typedef struct {
    char *p;
    size_t n, cap;
    int failed;
} Buf;

static void buf_put(Buf *b, const char *s, size_t n)
{
    void *p;
    if (b->failed) {
        return;
    }
    if (n >= SIZE_MAX - b->n - 1) {
        b->failed = 1;
        return;
    }
    p = grow(b->p, &b->cap, b->n + n + 1, 1);
    if (p == NULL) {
        b->failed = 1;
        return;
    }
    b->p = p;
    if (n > 0) {
        memcpy(b->p + b->n, s, n);
    }
    b->n += n;
    b->p[b->n] = '\0';
}

static void buf_puts(Buf *b, const char *s)
{
    buf_put(b, s, strlen(s));
}

static void buf_putc(Buf *b, char c)
{
    buf_put(b, &c, 1);
}

static void buf_put_long(Buf *b, long v)
{
    char tmp[32];
    int n = snprintf(tmp, sizeof tmp, "%ld", v);
    if (n > 0) {
        buf_put(b, tmp, (size_t) n);
    }
}

static void buf_put_u32be(Buf *b, uint32_t v)
{
    char t[4];
    t[0] = (char) ((v >> 24) & 0xff);
    t[1] = (char) ((v >> 16) & 0xff);
    t[2] = (char) ((v >> 8) & 0xff);
    t[3] = (char) (v & 0xff);
    buf_put(b, t, 4);
}

/* HTML-escapes text (also quotes, so it is safe inside attribute values). */
static void buf_put_esc(Buf *b, const char *s, size_t n)
{
    size_t i, start = 0;
    for (i = 0; i < n; i++) {
        const char *rep = NULL;
        switch (s[i]) {
        case '&': rep = "&amp;"; break;
        case '<': rep = "&lt;"; break;
        case '>': rep = "&gt;"; break;
        case '"': rep = "&quot;"; break;
        case '\'': rep = "&#39;"; break;
        default: break;
        }
        if (rep != NULL) {
            buf_put(b, s + start, i - start);
            buf_puts(b, rep);
            start = i + 1;
        }
    }
    buf_put(b, s + start, n - start);
}

static void buf_put_esc_str(Buf *b, const char *s)
{
    buf_put_esc(b, s, strlen(s));
}

static void buf_free(Buf *b)
{
    free(b->p);
    b->p = NULL;
    b->n = b->cap = 0;
}

/* ------------------------------------------------------------------------------------------ */
/* UTF-8                                                                                      */
/* ------------------------------------------------------------------------------------------ */

static int utf8_valid(const unsigned char *s, size_t n)
{
    size_t i = 0;
    while (i < n) {
        unsigned c = s[i];
        size_t len;
        unsigned long cp;
        size_t k;
        if (c < 0x80) {
            i++;
            continue;
        } else if (c >= 0xc2 && c <= 0xdf) {
            len = 2;
            cp = c & 0x1f;
        } else if (c >= 0xe0 && c <= 0xef) {
            len = 3;
            cp = c & 0x0f;
        } else if (c >= 0xf0 && c <= 0xf4) {
            len = 4;
            cp = c & 0x07;
        } else {
            return 0;
        }
        if (n - i < len) {
            return 0;
        }
        for (k = 1; k < len; k++) {
            unsigned cc = s[i + k];
            if ((cc & 0xc0) != 0x80) {
                return 0;
            }
            cp = (cp << 6) | (cc & 0x3f);
        }
        if ((len == 3 && cp < 0x800) || (len == 4 && (cp < 0x10000 || cp > 0x10ffff))
                || (cp >= 0xd800 && cp <= 0xdfff)) {
            return 0;
        }
        i += len;
    }
    return 1;
}

/* ------------------------------------------------------------------------------------------ */
/* Base64 and PNG                                                                             */
/* ------------------------------------------------------------------------------------------ */

static int b64_value(char c)
{
    if (c >= 'A' && c <= 'Z') return c - 'A';
    if (c >= 'a' && c <= 'z') return c - 'a' + 26;
    if (c >= '0' && c <= '9') return c - '0' + 52;
    if (c == '+') return 62;
    if (c == '/') return 63;
    return -1;
}

static int base64_decode(Span in, Buf *out)
{
    size_t n = in.n, i;
    unsigned long acc = 0;
    int bits = 0;
    while (n > 0 && in.s[n - 1] == '=') {
        n--;
    }
    if (in.n - n > 2 || n % 4 == 1) {
        return 0;
    }
    for (i = 0; i < n; i++) {
        int v = b64_value(in.s[i]);
        if (v < 0) {
            return 0;
        }
        acc = ((acc << 6) | (unsigned long) v) & 0xffffffUL;
        bits += 6;
        if (bits >= 8) {
            bits -= 8;
            buf_putc(out, (char) ((acc >> bits) & 0xff));
        }
    }
    return !out->failed;
}

static const unsigned char PNG_SIGNATURE[8] = { 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' };

static void crc_table_make(uint32_t table[256])
{
    uint32_t n, c;
    int k;
    for (n = 0; n < 256; n++) {
        c = n;
        for (k = 0; k < 8; k++) {
            c = (c & 1) ? 0xedb88320U ^ (c >> 1) : c >> 1;
        }
        table[n] = c;
    }
}

static void png_chunk(Buf *b, const uint32_t table[256], const char *type, const char *data, size_t n)
{
    uint32_t crc = 0xffffffffU;
    size_t i;
    buf_put_u32be(b, (uint32_t) n);
    buf_put(b, type, 4);
    buf_put(b, data, n);
    for (i = 0; i < 4; i++) {
        crc = table[(crc ^ (unsigned char) type[i]) & 0xff] ^ (crc >> 8);
    }
    for (i = 0; i < n; i++) {
        crc = table[(crc ^ (unsigned char) data[i]) & 0xff] ^ (crc >> 8);
    }
    buf_put_u32be(b, crc ^ 0xffffffffU);
}

/* A w x h RGB PNG filled with one colour; the zlib stream uses stored (uncompressed) blocks. */
static int png_solid(Buf *out, long w, long h, unsigned r, unsigned g, unsigned bl)
{
    uint32_t table[256];
    Buf raw = { 0 }, z = { 0 }, hdr = { 0 };
    size_t row_len = 1 + (size_t) w * 3, pos;
    long x, y;
    uint32_t a = 1, b = 0;

    crc_table_make(table);
    for (y = 0; y < h; y++) {
        buf_putc(&raw, 0); /* filter: none */
        for (x = 0; x < w; x++) {
            buf_putc(&raw, (char) r);
            buf_putc(&raw, (char) g);
            buf_putc(&raw, (char) bl);
        }
    }
    if (raw.failed || raw.n != row_len * (size_t) h) {
        buf_free(&raw);
        return 0;
    }
    buf_putc(&z, 0x78);
    buf_putc(&z, 0x01);
    pos = 0;
    do {
        size_t chunk = raw.n - pos > 65535 ? 65535 : raw.n - pos;
        int last = pos + chunk == raw.n;
        char head[5];
        head[0] = (char) (last ? 1 : 0);
        head[1] = (char) (chunk & 0xff);
        head[2] = (char) ((chunk >> 8) & 0xff);
        head[3] = (char) (~chunk & 0xff);
        head[4] = (char) ((~chunk >> 8) & 0xff);
        buf_put(&z, head, 5);
        buf_put(&z, raw.p + pos, chunk);
        pos += chunk;
    } while (pos < raw.n);
    for (pos = 0; pos < raw.n; pos++) {
        a = (a + (unsigned char) raw.p[pos]) % 65521U;
        b = (b + a) % 65521U;
    }
    buf_put_u32be(&z, (b << 16) | a);

    buf_put_u32be(&hdr, (uint32_t) w);
    buf_put_u32be(&hdr, (uint32_t) h);
    buf_putc(&hdr, 8); /* bit depth */
    buf_putc(&hdr, 2); /* colour type: RGB */
    buf_putc(&hdr, 0);
    buf_putc(&hdr, 0);
    buf_putc(&hdr, 0);

    buf_put(out, (const char *) PNG_SIGNATURE, sizeof PNG_SIGNATURE);
    if (!hdr.failed && !z.failed) {
        png_chunk(out, table, "IHDR", hdr.p, hdr.n);
        png_chunk(out, table, "IDAT", z.p, z.n);
        png_chunk(out, table, "IEND", "", 0);
    } else {
        out->failed = 1;
    }
    buf_free(&raw);
    buf_free(&z);
    buf_free(&hdr);
    return !out->failed;
}

static int hex_digit(char c)
{
    if (c >= '0' && c <= '9') return c - '0';
    if (c >= 'a' && c <= 'f') return c - 'a' + 10;
    if (c >= 'A' && c <= 'F') return c - 'A' + 10;
    return -1;
}

/*
 * Checks an <image> spec and, when out is not NULL, produces the PNG bytes into out.
 * Inline PNGs are always decoded (they are small) so that validation catches bad base64.
 */
static int image_from_spec(Span spec, Buf *out)
{
    Span rest;
    if (spec.n > 4 && memcmp(spec.s, "png", 3) == 0 && is_blank_char(spec.s[3])) {
        Buf tmp = { 0 };
        int ok;
        rest = span_trim(span_make(spec.s + 4, spec.n - 4));
        ok = base64_decode(rest, &tmp) && tmp.n > sizeof PNG_SIGNATURE
                && memcmp(tmp.p, PNG_SIGNATURE, sizeof PNG_SIGNATURE) == 0;
        if (ok && out != NULL) {
            buf_put(out, tmp.p, tmp.n);
            ok = !out->failed;
        }
        buf_free(&tmp);
        return ok;
    }
    if (spec.n > 6 && memcmp(spec.s, "solid", 5) == 0 && is_blank_char(spec.s[5])) {
        const char *x, *sp;
        long w, h;
        int rgb[6], i;
        Span size, colour;
        rest = span_trim(span_make(spec.s + 6, spec.n - 6));
        sp = memchr(rest.s, ' ', rest.n);
        if (sp == NULL) {
            return 0;
        }
        size = span_make(rest.s, (size_t) (sp - rest.s));
        colour = span_trim(span_make(sp + 1, rest.n - size.n - 1));
        x = memchr(size.s, 'x', size.n);
        if (x == NULL
                || !parse_long(span_make(size.s, (size_t) (x - size.s)), 1, MAX_SOLID_SIDE, &w)
                || !parse_long(span_make(x + 1, size.n - (size_t) (x - size.s) - 1), 1, MAX_SOLID_SIDE, &h)
                || colour.n != 6) {
            return 0;
        }
        for (i = 0; i < 6; i++) {
            rgb[i] = hex_digit(colour.s[i]);
            if (rgb[i] < 0) {
                return 0;
            }
        }
        if (out == NULL) {
            return 1;
        }
        return png_solid(out, w, h, (unsigned) (rgb[0] * 16 + rgb[1]), (unsigned) (rgb[2] * 16 + rgb[3]),
                         (unsigned) (rgb[4] * 16 + rgb[5]));
    }
    return 0;
}

/* ------------------------------------------------------------------------------------------ */
/* The parsed document                                                                        */
/* ------------------------------------------------------------------------------------------ */

typedef struct {
    Span name; /* image name, or exhibit title */
    Span spec;
} ImageDef;

typedef struct {
    ImageDef *v;
    size_t n, cap;
} ImageList;

typedef struct {
    char letter;
    int correct;
    Span text;
} AnswerDef;

typedef struct {
    long offset;
    long section_id;
    int has_section, has_type, has_shuffle;
    int choice;
    int shuffle;
    SpanList text, case_text, explanation;
    ImageList images, exhibits;
    AnswerDef answers[MAX_ANSWERS];
    int n_answers;
    int has_case;
    Span case_title;
} QuestionDef;

typedef struct {
    size_t *v; /* indexes into ExamDoc.questions */
    size_t n, cap;
} IndexList;

typedef struct {
    Span name;
    IndexList questions;
} VariantDef;

typedef struct {
    long id;
    Span name;
} SectionDef;

typedef struct {
    char *data;
    size_t len;
    int kind;
    Span number, name;
    long passing;
    int has_description;
    long description_offset;
    SpanList description;
    SectionDef *sections;
    size_t n_sections, cap_sections;
    VariantDef *variants;
    size_t n_variants, cap_variants;
    QuestionDef *questions;
    size_t n_questions, cap_questions;
    long error_line;
    char error[200];
} ExamDoc;

static void doc_free(ExamDoc *d)
{
    size_t i;
    for (i = 0; i < d->n_questions; i++) {
        QuestionDef *q = &d->questions[i];
        free(q->text.v);
        free(q->case_text.v);
        free(q->explanation.v);
        free(q->images.v);
        free(q->exhibits.v);
    }
    for (i = 0; i < d->n_variants; i++) {
        free(d->variants[i].questions.v);
    }
    free(d->questions);
    free(d->variants);
    free(d->sections);
    free(d->description.v);
    free(d->data);
    memset(d, 0, sizeof *d);
}

static int fail(ExamDoc *d, long line, const char *msg)
{
    d->error_line = line;
    snprintf(d->error, sizeof d->error, "%s", msg);
    return 0;
}

/* Reads a whole file; 0 when missing, unreadable, empty or too large. */
static int read_file(const char *path, char **data, size_t *len)
{
    FILE *f;
    long size;
    char *p;
    *data = NULL;
    *len = 0;
    if (path == NULL) {
        return 0;
    }
    f = fopen(path, "rb");
    if (f == NULL) {
        return 0;
    }
    if (fseek(f, 0, SEEK_END) != 0 || (size = ftell(f)) <= 0 || size > MAX_FILE_SIZE
            || fseek(f, 0, SEEK_SET) != 0) {
        fclose(f);
        return 0;
    }
    p = malloc((size_t) size + 1);
    if (p == NULL) {
        fclose(f);
        return 0;
    }
    if (fread(p, 1, (size_t) size, f) != (size_t) size) {
        free(p);
        fclose(f);
        return 0;
    }
    fclose(f);
    p[size] = '\0';
    *data = p;
    *len = (size_t) size;
    return 1;
}

/* Line 1 without BOM and line ending, as a kind. */
static int kind_of_first_line(Span line)
{
    line = span_rtrim(line);
    if (span_eq(line, "EXAMFILE standard")) return KIND_STANDARD;
    if (span_eq(line, "EXAMFILE casestudy")) return KIND_CASESTUDY;
    if (span_eq(line, "EXAMFILE vcem")) return KIND_VCEM;
    return KIND_NONE;
}

/* Reads just the first line of the file (for the isVce* checks). */
static int kind_of_file(const char *path)
{
    char head[128];
    size_t n, start = 0;
    const char *nl;
    FILE *f;
    if (path == NULL || (f = fopen(path, "rb")) == NULL) {
        return KIND_NONE;
    }
    n = fread(head, 1, sizeof head, f);
    fclose(f);
    if (n >= 3 && memcmp(head, "\xef\xbb\xbf", 3) == 0) {
        start = 3;
    }
    nl = memchr(head + start, '\n', n - start);
    if (nl == NULL) {
        return KIND_NONE; /* the header has more lines, so line 1 always ends with \n */
    }
    n = (size_t) (nl - head) - start;
    if (n > 0 && head[start + n - 1] == '\r') {
        n--;
    }
    return kind_of_first_line(span_make(head + start, n));
}

typedef struct {
    const char *data;
    size_t len, pos;
    long line_no;
} Cursor;

static int next_line(Cursor *c, Span *line, size_t *start)
{
    const char *nl;
    size_t s, e;
    if (c->pos >= c->len) {
        return 0;
    }
    s = c->pos;
    nl = memchr(c->data + s, '\n', c->len - s);
    e = nl != NULL ? (size_t) (nl - c->data) : c->len;
    c->pos = nl != NULL ? e + 1 : c->len;
    if (e > s && c->data[e - 1] == '\r') {
        e--;
    }
    *line = span_make(c->data + s, e - s);
    *start = s;
    c->line_no++;
    return 1;
}

static int is_name_char(char c)
{
    return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_' || c == '.'
           || c == '-';
}

/* A reference "[image:<name>]" at position i of text; sets name and the index after ']'. */
static int scan_image_ref(Span text, size_t i, Span *name, size_t *end)
{
    static const char prefix[] = "[image:";
    size_t p = sizeof prefix - 1, j;
    if (text.n - i < p + 2 || memcmp(text.s + i, prefix, p) != 0) {
        return 0;
    }
    j = i + p;
    while (j < text.n && is_name_char(text.s[j]) && j - (i + p) < MAX_IMAGE_NAME) {
        j++;
    }
    if (j == i + p || j >= text.n || text.s[j] != ']') {
        return 0;
    }
    *name = span_make(text.s + i + p, j - (i + p));
    *end = j + 1;
    return 1;
}

static long find_image(const ImageList *images, Span name)
{
    size_t k;
    for (k = 0; k < images->n; k++) {
        if (span_eq_span(images->v[k].name, name)) {
            return (long) k;
        }
    }
    return -1;
}

static int refs_resolve(const SpanList *lines, const ImageList *images)
{
    size_t l, i, end;
    Span name;
    for (l = 0; l < lines->n; l++) {
        Span t = lines->v[l];
        for (i = 0; i < t.n; i++) {
            if (scan_image_ref(t, i, &name, &end) && find_image(images, name) < 0) {
                return 0;
            }
        }
    }
    return 1;
}

static int section_declared(const ExamDoc *d, long id)
{
    size_t i;
    for (i = 0; i < d->n_sections; i++) {
        if (d->sections[i].id == id) {
            return 1;
        }
    }
    return 0;
}

/* "<name> | <image>" */
static int parse_named_image(Span value, ImageDef *out)
{
    const char *bar = memchr(value.s, '|', value.n);
    if (bar == NULL) {
        return 0;
    }
    out->name = span_trim(span_make(value.s, (size_t) (bar - value.s)));
    out->spec = span_trim(span_make(bar + 1, value.n - (size_t) (bar - value.s) - 1));
    return out->name.n > 0 && image_from_spec(out->spec, NULL);
}

static int image_list_push(ImageList *l, ImageDef def)
{
    void *p = grow(l->v, &l->cap, l->n + 1, sizeof *l->v);
    if (p == NULL) {
        return 0;
    }
    l->v = p;
    l->v[l->n++] = def;
    return 1;
}

/* Parses the lines after "question" up to and including "end" into q. */
static int parse_question(ExamDoc *d, Cursor *c, QuestionDef *q)
{
    Span line, v;
    size_t start;
    int correct = 0, i;

    q->section_id = -1;
    q->shuffle = 1;
    while (next_line(c, &line, &start)) {
        line = span_rtrim(line);
        if (line.n == 0 || line.s[0] == '#') {
            continue;
        }
        if (span_eq(line, "end")) {
            if (q->text.n == 0) {
                return fail(d, c->line_no, "question has no text line");
            }
            if (q->n_answers == 0) {
                return fail(d, c->line_no, "question has no answers");
            }
            for (i = 0; i < q->n_answers; i++) {
                correct += q->answers[i].correct;
            }
            if (correct == 0) {
                return fail(d, c->line_no, "question has no correct answer");
            }
            if (q->choice == CHOICE_UNSET) {
                q->choice = correct == 1 ? CHOICE_SINGLE : CHOICE_MULTIPLE;
            } else if (q->choice == CHOICE_SINGLE && correct != 1) {
                return fail(d, c->line_no, "single-choice question needs exactly one correct answer");
            }
            if (q->case_text.n > 0 && !q->has_case) {
                return fail(d, c->line_no, "casetext without casestudy");
            }
            if (!refs_resolve(&q->text, &q->images) || !refs_resolve(&q->case_text, &q->images)
                    || !refs_resolve(&q->explanation, &q->images)) {
                return fail(d, c->line_no, "reference to an undeclared image");
            }
            return 1;
        }
        if (key_value(line, "section", &v)) {
            if (q->has_section || !parse_long(v, -1, INT32_MAX, &q->section_id)
                    || (q->section_id != -1 && !section_declared(d, q->section_id))) {
                return fail(d, c->line_no, "bad or repeated section line, or undeclared section");
            }
            q->has_section = 1;
        } else if (key_value(line, "type", &v)) {
            if (q->has_type) {
                return fail(d, c->line_no, "repeated type line");
            }
            if (span_eq(v, "single")) {
                q->choice = CHOICE_SINGLE;
            } else if (span_eq(v, "multiple")) {
                q->choice = CHOICE_MULTIPLE;
            } else {
                return fail(d, c->line_no, "type must be single or multiple");
            }
            q->has_type = 1;
        } else if (key_value(line, "shuffle", &v)) {
            if (q->has_shuffle) {
                return fail(d, c->line_no, "repeated shuffle line");
            }
            if (span_eq(v, "yes")) {
                q->shuffle = 1;
            } else if (span_eq(v, "no")) {
                q->shuffle = 0;
            } else {
                return fail(d, c->line_no, "shuffle must be yes or no");
            }
            q->has_shuffle = 1;
        } else if (key_value(line, "text", &v)) {
            if (!span_list_push(&q->text, v)) {
                return fail(d, c->line_no, "out of memory");
            }
        } else if (key_value(line, "answer", &v)) {
            AnswerDef *a;
            if (q->n_answers >= MAX_ANSWERS) {
                return fail(d, c->line_no, "too many answers");
            }
            if (v.n < 5 || v.s[0] != (char) ('A' + q->n_answers) || v.s[1] != ' '
                    || (v.s[2] != '+' && v.s[2] != '-') || !is_blank_char(v.s[3])) {
                return fail(d, c->line_no, "answer must be '<next letter> <+|-> <text>'");
            }
            a = &q->answers[q->n_answers];
            a->letter = v.s[0];
            a->correct = v.s[2] == '+';
            a->text = span_trim(span_make(v.s + 4, v.n - 4));
            if (a->text.n == 0) {
                return fail(d, c->line_no, "answer text is empty");
            }
            q->n_answers++;
        } else if (key_value(line, "image", &v)) {
            ImageDef def;
            size_t k;
            if (!parse_named_image(v, &def) || def.name.n > MAX_IMAGE_NAME) {
                return fail(d, c->line_no, "image must be '<name> | <image>'");
            }
            for (k = 0; k < def.name.n; k++) {
                if (!is_name_char(def.name.s[k])) {
                    return fail(d, c->line_no, "bad image name");
                }
            }
            if (find_image(&q->images, def.name) >= 0) {
                return fail(d, c->line_no, "repeated image name");
            }
            if (!image_list_push(&q->images, def)) {
                return fail(d, c->line_no, "out of memory");
            }
        } else if (key_value(line, "exhibit", &v)) {
            ImageDef def;
            if (!parse_named_image(v, &def)) {
                return fail(d, c->line_no, "exhibit must be '<title> | <image>'");
            }
            if (!image_list_push(&q->exhibits, def)) {
                return fail(d, c->line_no, "out of memory");
            }
        } else if (key_value(line, "casestudy", &v)) {
            if (q->has_case || v.n == 0) {
                return fail(d, c->line_no, "repeated or empty casestudy line");
            }
            q->has_case = 1;
            q->case_title = v;
        } else if (key_value(line, "casetext", &v)) {
            if (!span_list_push(&q->case_text, v)) {
                return fail(d, c->line_no, "out of memory");
            }
        } else if (key_value(line, "explanation", &v)) {
            if (!span_list_push(&q->explanation, v)) {
                return fail(d, c->line_no, "out of memory");
            }
        } else {
            return fail(d, c->line_no, "unknown line in question record");
        }
    }
    return fail(d, c->line_no, "question record not closed with 'end'");
}

static int parse_doc_data(ExamDoc *d)
{
    Cursor c;
    Span line, v;
    size_t start;
    size_t bom = 0, i;
    int seen_variant = 0;

    if (memchr(d->data, '\0', d->len) != NULL
            || !utf8_valid((const unsigned char *) d->data, d->len)) {
        return fail(d, 0, "not UTF-8 text");
    }
    if (d->len >= 3 && memcmp(d->data, "\xef\xbb\xbf", 3) == 0) {
        bom = 3;
    }
    c.data = d->data;
    c.len = d->len;
    c.pos = bom;
    c.line_no = 0;

    if (!next_line(&c, &line, &start) || (d->kind = kind_of_first_line(line)) == KIND_NONE) {
        return fail(d, 1, "line 1 must be 'EXAMFILE standard|casestudy|vcem'");
    }
    if (!next_line(&c, &line, &start) || !key_value(span_rtrim(line), "number", &d->number) || d->number.n == 0) {
        return fail(d, 2, "line 2 must be 'number: <exam number>'");
    }
    if (!next_line(&c, &line, &start) || !key_value(span_rtrim(line), "name", &d->name) || d->name.n == 0) {
        return fail(d, 3, "line 3 must be 'name: <exam name>'");
    }
    if (!next_line(&c, &line, &start) || !key_value(span_rtrim(line), "passing", &v)
            || !parse_long(v, 0, 1000, &d->passing)) {
        return fail(d, 4, "line 4 must be 'passing: <0..1000>'");
    }
    d->description_offset = -1;

    while (next_line(&c, &line, &start)) {
        line = span_rtrim(line);
        if (line.n == 0 || line.s[0] == '#') {
            continue;
        }
        if (span_eq(line, "description")) {
            int closed = 0;
            if (d->has_description || seen_variant) {
                return fail(d, c.line_no, "description repeated or after the first variant");
            }
            d->has_description = 1;
            d->description_offset = (long) start;
            while (next_line(&c, &line, &start)) {
                line = span_rtrim(line);
                if (span_eq(line, "end")) {
                    closed = 1;
                    break;
                }
                if (!span_list_push(&d->description, line)) {
                    return fail(d, c.line_no, "out of memory");
                }
            }
            if (!closed) {
                return fail(d, c.line_no, "description not closed with 'end'");
            }
        } else if (key_value(line, "section", &v)) {
            SectionDef s;
            const char *sp = memchr(v.s, ' ', v.n);
            void *p;
            if (seen_variant) {
                return fail(d, c.line_no, "section after the first variant");
            }
            if (sp == NULL || !parse_long(span_make(v.s, (size_t) (sp - v.s)), 0, INT32_MAX, &s.id)) {
                return fail(d, c.line_no, "section must be 'section: <id> <name>'");
            }
            s.name = span_trim(span_make(sp, v.n - (size_t) (sp - v.s)));
            if (s.name.n == 0 || section_declared(d, s.id)) {
                return fail(d, c.line_no, "empty section name or repeated section id");
            }
            p = grow(d->sections, &d->cap_sections, d->n_sections + 1, sizeof *d->sections);
            if (p == NULL) {
                return fail(d, c.line_no, "out of memory");
            }
            d->sections = p;
            d->sections[d->n_sections++] = s;
        } else if (key_value(line, "variant", &v)) {
            void *p;
            if (v.n == 0) {
                return fail(d, c.line_no, "empty variant name");
            }
            if (seen_variant && d->variants[d->n_variants - 1].questions.n == 0) {
                return fail(d, c.line_no, "previous variant has no questions");
            }
            p = grow(d->variants, &d->cap_variants, d->n_variants + 1, sizeof *d->variants);
            if (p == NULL) {
                return fail(d, c.line_no, "out of memory");
            }
            d->variants = p;
            memset(&d->variants[d->n_variants], 0, sizeof *d->variants);
            d->variants[d->n_variants++].name = v;
            seen_variant = 1;
        } else if (span_eq(line, "question")) {
            QuestionDef *q;
            VariantDef *var;
            void *p;
            if (!seen_variant) {
                return fail(d, c.line_no, "question before the first variant");
            }
            if (start > INT32_MAX) {
                return fail(d, c.line_no, "file too large for int offsets");
            }
            p = grow(d->questions, &d->cap_questions, d->n_questions + 1, sizeof *d->questions);
            if (p == NULL) {
                return fail(d, c.line_no, "out of memory");
            }
            d->questions = p;
            q = &d->questions[d->n_questions++];
            memset(q, 0, sizeof *q);
            q->offset = (long) start;
            if (!parse_question(d, &c, q)) {
                return 0;
            }
            var = &d->variants[d->n_variants - 1];
            p = grow(var->questions.v, &var->questions.cap, var->questions.n + 1, sizeof *var->questions.v);
            if (p == NULL) {
                return fail(d, c.line_no, "out of memory");
            }
            var->questions.v = p;
            var->questions.v[var->questions.n++] = d->n_questions - 1;
        } else {
            return fail(d, c.line_no, "unexpected line");
        }
    }
    if (!seen_variant || d->variants[d->n_variants - 1].questions.n == 0) {
        return fail(d, c.line_no, "no variant, or last variant has no questions");
    }
    for (i = 0; i < d->n_variants; i++) {
        if (d->variants[i].questions.n == 0) {
            return fail(d, c.line_no, "variant without questions");
        }
    }
    return 1;
}

/* Loads and parses; on failure the document is freed and 0 returned. */
static int doc_load(const char *path, ExamDoc *d)
{
    memset(d, 0, sizeof *d);
    if (!read_file(path, &d->data, &d->len)) {
        return 0;
    }
    if (!parse_doc_data(d)) {
        if (getenv("EXAMPARSER_DEBUG") != NULL) {
            fprintf(stderr, "examparser: %s: line %ld: %s\n", path, d->error_line, d->error);
        }
        doc_free(d);
        return 0;
    }
    return 1;
}

static const QuestionDef *find_question(const ExamDoc *d, long offset)
{
    size_t i;
    for (i = 0; i < d->n_questions; i++) {
        if (d->questions[i].offset == offset) {
            return &d->questions[i];
        }
    }
    return NULL;
}

/* ------------------------------------------------------------------------------------------ */
/* Writing pages and images                                                                   */
/* ------------------------------------------------------------------------------------------ */

static char *path_join(const char *dir, const char *name)
{
    size_t a = strlen(dir), b = strlen(name);
    int slash = a > 0 && dir[a - 1] != '/';
    char *p = malloc(a + b + (size_t) slash + 1);
    if (p == NULL) {
        return NULL;
    }
    memcpy(p, dir, a);
    if (slash) {
        p[a] = '/';
    }
    memcpy(p + a + (size_t) slash, name, b + 1);
    return p;
}

static int write_file(const char *dir, const char *name, const char *data, size_t n)
{
    char *path = path_join(dir, name);
    FILE *f;
    int ok;
    if (path == NULL) {
        return 0;
    }
    f = fopen(path, "wb");
    free(path);
    if (f == NULL) {
        return 0;
    }
    ok = fwrite(data, 1, n, f) == n;
    ok = (fclose(f) == 0) && ok;
    return ok;
}

/* The last component of the folder path ("/data/cache/1234/" gives "1234"). */
static char *folder_name(const char *dir, long fallback)
{
    size_t n = strlen(dir), s;
    char *r;
    while (n > 0 && dir[n - 1] == '/') {
        n--;
    }
    s = n;
    while (s > 0 && dir[s - 1] != '/') {
        s--;
    }
    if (s == n) {
        r = malloc(32);
        if (r != NULL) {
            snprintf(r, 32, "%ld", fallback);
        }
        return r;
    }
    r = malloc(n - s + 1);
    if (r != NULL) {
        memcpy(r, dir + s, n - s);
        r[n - s] = '\0';
    }
    return r;
}

static void image_file_name(char *out, size_t size, const char *prefix, size_t index)
{
    snprintf(out, size, "%s_%lu.png", prefix, (unsigned long) (index + 1));
}

/*
 * Escaped text with "[image:<name>]" references turned into <img> tags. data-src (what lib.js
 * reports as imageSrc) is src_prefix + the image file name.
 */
static void put_rich(Buf *b, Span text, const ImageList *images, const char *src_prefix)
{
    size_t i = 0, start = 0, end;
    Span name;
    while (i < text.n) {
        long k;
        if (text.s[i] == '[' && scan_image_ref(text, i, &name, &end) && (k = find_image(images, name)) >= 0) {
            char file[48];
            buf_put_esc(b, text.s + start, i - start);
            image_file_name(file, sizeof file, "image", (size_t) k);
            buf_puts(b, "<img class=\"content-image\" src=\"");
            buf_puts(b, file);
            buf_puts(b, "\" data-src=\"");
            buf_put_esc_str(b, src_prefix);
            buf_puts(b, file);
            buf_puts(b, "\" alt=\"");
            buf_put_esc(b, name.s, name.n);
            buf_puts(b, "\">");
            i = start = end;
        } else {
            i++;
        }
    }
    buf_put_esc(b, text.s + start, text.n - start);
}

static void put_paragraphs(Buf *b, const SpanList *lines, const ImageList *images, const char *src_prefix)
{
    size_t i;
    for (i = 0; i < lines->n; i++) {
        buf_puts(b, "<p>");
        put_rich(b, lines->v[i], images, src_prefix);
        buf_puts(b, "</p>\n");
    }
}

static void put_head(Buf *b, const char *title, int with_scripts)
{
    buf_puts(b, "<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"utf-8\">\n"
                "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n<title>");
    buf_put_esc_str(b, title);
    buf_puts(b, "</title>\n<link rel=\"stylesheet\" type=\"text/css\" href=\"style.css\">\n");
    if (with_scripts) {
        buf_puts(b, "<script type=\"text/javascript\" src=\"jquery.js\"></script>\n"
                    "<script type=\"text/javascript\" src=\"lib.js\"></script>\n");
    }
    buf_puts(b, "</head>\n");
}

typedef struct {
    const char *exhibits;
    const char *case_study;
    const char *your_answer;
    const char *correct_answer;
} Titles;

static void build_question_page(Buf *b, const QuestionDef *q, const char *folder, const Titles *t)
{
    int i;
    int single = q->choice == CHOICE_SINGLE;

    put_head(b, "Question", 1);
    buf_puts(b, "<body class=\"question-page\">\n<div class=\"question\" data-question-offset=\"");
    buf_put_long(b, q->offset);
    buf_puts(b, "\" data-folder=\"");
    buf_put_esc_str(b, folder);
    buf_puts(b, single ? "\" data-choice=\"single\">\n" : "\" data-choice=\"multiple\">\n");

    buf_puts(b, "<div class=\"question-text\">\n");
    put_paragraphs(b, &q->text, &q->images, "");
    buf_puts(b, "</div>\n");

    if (q->exhibits.n > 0 || q->has_case) {
        buf_puts(b, "<div class=\"question-buttons\">\n");
        if (q->exhibits.n > 0) {
            buf_puts(b, "<button type=\"button\" class=\"exhibits-button\">");
            buf_put_esc_str(b, t->exhibits);
            buf_puts(b, "</button>\n");
        }
        if (q->has_case) {
            buf_puts(b, "<button type=\"button\" class=\"case-study-button\">");
            buf_put_esc_str(b, t->case_study);
            buf_puts(b, "</button>\n");
        }
        buf_puts(b, "</div>\n");
    }

    buf_puts(b, "<form class=\"answers\" action=\"#\" onsubmit=\"return false;\">\n");
    for (i = 0; i < q->n_answers; i++) {
        const AnswerDef *a = &q->answers[i];
        char letter[2];
        letter[0] = a->letter;
        letter[1] = '\0';
        buf_puts(b, "<div class=\"answer\" letter=\"");
        buf_puts(b, letter);
        buf_puts(b, "\" position-letter=\"");
        buf_puts(b, letter);
        buf_puts(b, a->correct ? "\" corrected=\"true\">\n" : "\" corrected=\"false\">\n");
        buf_puts(b, "<label><input type=\"");
        buf_puts(b, single ? "radio" : "checkbox");
        buf_puts(b, "\" name=\"answer\" value=\"");
        buf_puts(b, letter);
        buf_puts(b, "\"><span class=\"input-icon\"></span><span class=\"answer-letter\">");
        buf_puts(b, letter);
        buf_puts(b, ".</span> <span class=\"answer-text\">");
        put_rich(b, a->text, &q->images, "");
        buf_puts(b, "</span></label>\n</div>\n");
    }
    buf_puts(b, "</form>\n");

    buf_puts(b, "<div class=\"explanation\">\n<div class=\"explanation-answers\">\n"
                "<div><span class=\"correct-answer-title\">");
    buf_put_esc_str(b, t->correct_answer);
    buf_puts(b, "</span> <span class=\"correct-answer\"></span></div>\n"
                "<div><span class=\"user-answer-title\">");
    buf_put_esc_str(b, t->your_answer);
    buf_puts(b, "</span> <span class=\"user-answer\"></span></div>\n</div>\n");
    if (q->explanation.n > 0) {
        buf_puts(b, "<div class=\"explanation-text\">\n");
        put_paragraphs(b, &q->explanation, &q->images, "");
        buf_puts(b, "</div>\n");
    }
    buf_puts(b, "</div>\n</div>\n</body>\n</html>\n");
}

static void build_case_study_page(Buf *b, const QuestionDef *q, const char *folder, const Titles *t)
{
    Buf title = { 0 }, prefix = { 0 };
    buf_put(&title, q->case_title.s, q->case_title.n);
    put_head(b, (title.failed || title.p == NULL) ? "" : title.p, 1);
    buf_free(&title);
    buf_puts(b, "<body class=\"case-study-page\">\n<div class=\"case-study\">\n<div class=\"case-study-caption\">");
    buf_put_esc_str(b, t->case_study);
    buf_puts(b, "</div>\n<h1 class=\"case-study-title\">");
    buf_put_esc(b, q->case_title.s, q->case_title.n);
    buf_puts(b, "</h1>\n<div class=\"case-study-text\">\n");
    buf_puts(&prefix, folder);
    buf_putc(&prefix, '/');
    if (prefix.failed) {
        b->failed = 1;
    } else {
        put_paragraphs(b, &q->case_text, &q->images, prefix.p);
    }
    buf_free(&prefix);
    buf_puts(b, "</div>\n</div>\n</body>\n</html>\n");
}

static void build_description_page(Buf *b, const ExamDoc *d)
{
    size_t i;
    int open = 0;
    put_head(b, "Description", 0);
    /* Also loaded with HtmlView.loadData, where style.css cannot be reached: a little inline style. */
    buf_puts(b, "<body class=\"description-page\" style=\"font-family: sans-serif; line-height: 1.4; "
                "margin: 0; padding: 0.75em;\">\n<div class=\"exam-description\">\n");
    for (i = 0; i < d->description.n; i++) {
        Span l = d->description.v[i];
        if (l.n == 0) {
            if (open) {
                buf_puts(b, "</p>\n");
                open = 0;
            }
            continue;
        }
        if (open) {
            buf_puts(b, "<br>\n");
        } else {
            buf_puts(b, "<p>");
            open = 1;
        }
        buf_put_esc(b, l.s, l.n);
    }
    if (open) {
        buf_puts(b, "</p>\n");
    }
    buf_puts(b, "</div>\n</body>\n</html>\n");
}

static void ensure_dir(const char *dir)
{
    struct stat st;
    if (stat(dir, &st) != 0) {
        (void) mkdir(dir, 0700);
    }
}

/* ------------------------------------------------------------------------------------------ */
/* JNI helpers                                                                                */
/* ------------------------------------------------------------------------------------------ */

/* A Java string as standard UTF-8 (not JNI's modified UTF-8); NULL for null or on failure. */
static char *jstring_to_utf8(JNIEnv *env, jstring s)
{
    jsize n, i;
    const jchar *c;
    char *out;
    size_t o = 0;
    if (s == NULL) {
        return NULL;
    }
    n = (*env)->GetStringLength(env, s);
    c = (*env)->GetStringChars(env, s, NULL);
    if (c == NULL) {
        return NULL;
    }
    out = malloc((size_t) n * 3 + 1);
    if (out == NULL) {
        (*env)->ReleaseStringChars(env, s, c);
        return NULL;
    }
    for (i = 0; i < n; i++) {
        unsigned long cp = c[i];
        if (cp >= 0xd800 && cp <= 0xdbff && i + 1 < n && c[i + 1] >= 0xdc00 && c[i + 1] <= 0xdfff) {
            cp = 0x10000 + ((cp - 0xd800) << 10) + (unsigned long) (c[i + 1] - 0xdc00);
            i++;
        } else if (cp >= 0xd800 && cp <= 0xdfff) {
            cp = 0xfffd;
        }
        if (cp < 0x80) {
            out[o++] = (char) cp;
        } else if (cp < 0x800) {
            out[o++] = (char) (0xc0 | (cp >> 6));
            out[o++] = (char) (0x80 | (cp & 0x3f));
        } else if (cp < 0x10000) {
            out[o++] = (char) (0xe0 | (cp >> 12));
            out[o++] = (char) (0x80 | ((cp >> 6) & 0x3f));
            out[o++] = (char) (0x80 | (cp & 0x3f));
        } else {
            out[o++] = (char) (0xf0 | (cp >> 18));
            out[o++] = (char) (0x80 | ((cp >> 12) & 0x3f));
            out[o++] = (char) (0x80 | ((cp >> 6) & 0x3f));
            out[o++] = (char) (0x80 | (cp & 0x3f));
        }
    }
    out[o] = '\0';
    (*env)->ReleaseStringChars(env, s, c);
    return out;
}

/* Standard UTF-8 (already validated) to a Java string. */
static jstring utf8_to_jstring(JNIEnv *env, const char *s, size_t n)
{
    jchar *u = malloc((n + 1) * sizeof(jchar));
    size_t i = 0, o = 0;
    jstring r;
    if (u == NULL) {
        return NULL;
    }
    while (i < n) {
        unsigned c = (unsigned char) s[i];
        unsigned long cp;
        size_t len, k;
        if (c < 0x80) {
            cp = c;
            len = 1;
        } else if (c >= 0xc0 && c < 0xe0) {
            cp = c & 0x1f;
            len = 2;
        } else if (c >= 0xe0 && c < 0xf0) {
            cp = c & 0x0f;
            len = 3;
        } else if (c >= 0xf0 && c < 0xf8) {
            cp = c & 0x07;
            len = 4;
        } else {
            cp = 0xfffd;
            len = 1;
        }
        if (len > 1) {
            if (n - i < len) {
                cp = 0xfffd;
                len = n - i;
            } else {
                for (k = 1; k < len; k++) {
                    cp = (cp << 6) | ((unsigned char) s[i + k] & 0x3f);
                }
            }
        }
        i += len;
        if (cp >= 0x10000) {
            cp -= 0x10000;
            u[o++] = (jchar) (0xd800 + (cp >> 10));
            u[o++] = (jchar) (0xdc00 + (cp & 0x3ff));
        } else {
            u[o++] = (jchar) cp;
        }
    }
    r = (*env)->NewString(env, u, (jsize) o);
    free(u);
    return r;
}

/* An object made through its (private) no-arg constructor, so field initialisers run. */
static jobject new_object(JNIEnv *env, const char *class_name)
{
    jclass cls = (*env)->FindClass(env, class_name);
    jmethodID ctor;
    jobject o = NULL;
    if (cls == NULL) {
        return NULL;
    }
    ctor = (*env)->GetMethodID(env, cls, "<init>", "()V");
    if (ctor != NULL) {
        o = (*env)->NewObject(env, cls, ctor);
    }
    (*env)->DeleteLocalRef(env, cls);
    return o;
}

static jfieldID field_id(JNIEnv *env, jobject o, const char *name, const char *sig)
{
    jclass cls = (*env)->GetObjectClass(env, o);
    jfieldID id = (*env)->GetFieldID(env, cls, name, sig);
    (*env)->DeleteLocalRef(env, cls);
    return id;
}

static int set_int(JNIEnv *env, jobject o, const char *name, jint v)
{
    jfieldID id = field_id(env, o, name, "I");
    if (id == NULL) {
        return 0;
    }
    (*env)->SetIntField(env, o, id, v);
    return 1;
}

static int set_bool(JNIEnv *env, jobject o, const char *name, int v)
{
    jfieldID id = field_id(env, o, name, "Z");
    if (id == NULL) {
        return 0;
    }
    (*env)->SetBooleanField(env, o, id, v ? JNI_TRUE : JNI_FALSE);
    return 1;
}

/* Sets an object field and deletes the local reference to value. */
static int set_obj(JNIEnv *env, jobject o, const char *name, const char *sig, jobject value)
{
    jfieldID id = field_id(env, o, name, sig);
    if (id != NULL) {
        (*env)->SetObjectField(env, o, id, value);
    }
    if (value != NULL) {
        (*env)->DeleteLocalRef(env, value);
    }
    return id != NULL;
}

static int set_str(JNIEnv *env, jobject o, const char *name, const char *s, size_t n)
{
    jstring js = utf8_to_jstring(env, s, n);
    if (js == NULL) {
        return 0;
    }
    return set_obj(env, o, name, "Ljava/lang/String;", js);
}

static int set_span(JNIEnv *env, jobject o, const char *name, Span s)
{
    return set_str(env, o, name, s.s, s.n);
}

typedef struct {
    jclass list_class;
    jmethodID list_ctor, list_add;
    jclass integer_class;
    jmethodID integer_value_of;
} ListApi;

static int list_api_init(JNIEnv *env, ListApi *api)
{
    memset(api, 0, sizeof *api);
    api->list_class = (*env)->FindClass(env, "java/util/ArrayList");
    if (api->list_class == NULL) {
        return 0;
    }
    api->list_ctor = (*env)->GetMethodID(env, api->list_class, "<init>", "()V");
    api->list_add = (*env)->GetMethodID(env, api->list_class, "add", "(Ljava/lang/Object;)Z");
    api->integer_class = (*env)->FindClass(env, "java/lang/Integer");
    if (api->list_ctor == NULL || api->list_add == NULL || api->integer_class == NULL) {
        return 0;
    }
    api->integer_value_of = (*env)->GetStaticMethodID(env, api->integer_class, "valueOf", "(I)Ljava/lang/Integer;");
    return api->integer_value_of != NULL;
}

static void list_api_free(JNIEnv *env, ListApi *api)
{
    if (api->list_class != NULL) {
        (*env)->DeleteLocalRef(env, api->list_class);
    }
    if (api->integer_class != NULL) {
        (*env)->DeleteLocalRef(env, api->integer_class);
    }
}

static jobject list_new(JNIEnv *env, const ListApi *api)
{
    return (*env)->NewObject(env, api->list_class, api->list_ctor);
}

/* Adds item to list and deletes the local reference to item. */
static int list_add(JNIEnv *env, const ListApi *api, jobject list, jobject item)
{
    if (item == NULL) {
        return 0;
    }
    (*env)->CallBooleanMethod(env, list, api->list_add, item);
    (*env)->DeleteLocalRef(env, item);
    return !(*env)->ExceptionCheck(env);
}

static int list_add_int(JNIEnv *env, const ListApi *api, jobject list, long v)
{
    jobject boxed = (*env)->CallStaticObjectMethod(env, api->integer_class, api->integer_value_of, (jint) v);
    if ((*env)->ExceptionCheck(env)) {
        return 0;
    }
    return list_add(env, api, list, boxed);
}

/* ------------------------------------------------------------------------------------------ */
/* Native methods                                                                             */
/* ------------------------------------------------------------------------------------------ */

#define NATIVE(name) Java_com_bradebex_vcemobileandroid_examparser_ExamFileReader_##name

JNIEXPORT jboolean JNICALL NATIVE(isVcem)(JNIEnv *env, jobject thiz, jstring path);
JNIEXPORT jboolean JNICALL NATIVE(isVceStandard)(JNIEnv *env, jobject thiz, jstring path);
JNIEXPORT jboolean JNICALL NATIVE(isVceCaseStudy)(JNIEnv *env, jobject thiz, jstring path);
JNIEXPORT jboolean JNICALL NATIVE(validate)(JNIEnv *env, jobject thiz, jstring path, jint flags);
JNIEXPORT jobject JNICALL NATIVE(preparseExamFile)(JNIEnv *env, jobject thiz, jstring path);
JNIEXPORT jobject JNICALL NATIVE(getQuestion)(JNIEnv *env, jobject thiz, jstring cacheDirPath, jstring path,
                                              jint offset, jstring exhibitsTitle, jstring caseStudyTitle,
                                              jstring yourAnswerTitle, jstring correctAnswerTitle);
JNIEXPORT jint JNICALL NATIVE(getQuestionSectionId)(JNIEnv *env, jobject thiz, jstring path, jint offset);
JNIEXPORT jstring JNICALL NATIVE(getExamDescription)(JNIEnv *env, jobject thiz, jstring cacheDirPath,
                                                     jstring path, jint descriptionOffset, jlong parserStyles);
JNIEXPORT void JNICALL NATIVE(releaseParserData)(JNIEnv *env, jobject thiz);

static int file_kind(JNIEnv *env, jstring path)
{
    char *p = jstring_to_utf8(env, path);
    int kind = kind_of_file(p);
    free(p);
    return kind;
}

JNIEXPORT jboolean JNICALL
Java_com_bradebex_vcemobileandroid_examparser_ExamFileReader_isVcem(JNIEnv *env, jobject thiz, jstring path)
{
    (void) thiz;
    return file_kind(env, path) == KIND_VCEM ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL
Java_com_bradebex_vcemobileandroid_examparser_ExamFileReader_isVceStandard(JNIEnv *env, jobject thiz, jstring path)
{
    (void) thiz;
    return file_kind(env, path) == KIND_STANDARD ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL
Java_com_bradebex_vcemobileandroid_examparser_ExamFileReader_isVceCaseStudy(JNIEnv *env, jobject thiz, jstring path)
{
    (void) thiz;
    return file_kind(env, path) == KIND_CASESTUDY ? JNI_TRUE : JNI_FALSE;
}

static int load_from_jpath(JNIEnv *env, jstring path, ExamDoc *d)
{
    char *p = jstring_to_utf8(env, path);
    int ok = p != NULL && doc_load(p, d);
    free(p);
    return ok;
}

JNIEXPORT jboolean JNICALL
Java_com_bradebex_vcemobileandroid_examparser_ExamFileReader_validate(JNIEnv *env, jobject thiz, jstring path,
                                                                      jint flags)
{
    ExamDoc d;
    (void) thiz;
    (void) flags;
    if (!load_from_jpath(env, path, &d)) {
        return JNI_FALSE;
    }
    doc_free(&d);
    return JNI_TRUE;
}

static jobject build_structure(JNIEnv *env, const ExamDoc *d)
{
    ListApi api;
    jobject st = NULL, exams = NULL, sections = NULL;
    size_t i, k;
    int ok = 0;

    if (!list_api_init(env, &api)) {
        list_api_free(env, &api);
        return NULL;
    }
    st = new_object(env, PKG "ExamStructure");
    exams = list_new(env, &api);
    sections = list_new(env, &api);
    if (st == NULL || exams == NULL || sections == NULL) {
        goto done;
    }
    for (i = 0; i < d->n_variants; i++) {
        const VariantDef *v = &d->variants[i];
        jobject var = new_object(env, PKG "ExamVariant");
        jobject offsets = list_new(env, &api);
        if (var == NULL || offsets == NULL) {
            goto done;
        }
        for (k = 0; k < v->questions.n; k++) {
            if (!list_add_int(env, &api, offsets, d->questions[v->questions.v[k]].offset)) {
                goto done;
            }
        }
        if (!set_span(env, var, "mExamVariantName", v->name)
                || !set_obj(env, var, "mQuestionsOffsets", "Ljava/util/List;", offsets)
                || !list_add(env, &api, exams, var)) {
            goto done;
        }
    }
    for (i = 0; i < d->n_sections; i++) {
        const SectionDef *s = &d->sections[i];
        jobject sec = new_object(env, PKG "ExamSection");
        jobject offsets = list_new(env, &api);
        if (sec == NULL || offsets == NULL) {
            goto done;
        }
        for (k = 0; k < d->n_questions; k++) {
            if (d->questions[k].section_id == s->id && !list_add_int(env, &api, offsets, d->questions[k].offset)) {
                goto done;
            }
        }
        if (!set_span(env, sec, "mSectionName", s->name) || !set_int(env, sec, "mSectionId", (jint) s->id)
                || !set_obj(env, sec, "mQuestionsOffsets", "Ljava/util/List;", offsets)
                || !list_add(env, &api, sections, sec)) {
            goto done;
        }
    }
    ok = set_span(env, st, "mExamNumber", d->number) && set_span(env, st, "mExamName", d->name)
         && set_int(env, st, "mPassingScore", (jint) d->passing)
         && set_bool(env, st, "mHasDescription", d->has_description)
         && set_int(env, st, "mDescriptionOffset", (jint) d->description_offset)
         && set_obj(env, st, "mExams", "Ljava/util/List;", exams)
         && set_obj(env, st, "mSections", "Ljava/util/List;", sections);
    exams = sections = NULL; /* set_obj released them */
done:
    if (exams != NULL) {
        (*env)->DeleteLocalRef(env, exams);
    }
    if (sections != NULL) {
        (*env)->DeleteLocalRef(env, sections);
    }
    list_api_free(env, &api);
    if (!ok || (*env)->ExceptionCheck(env)) {
        if (st != NULL) {
            (*env)->DeleteLocalRef(env, st);
        }
        return NULL;
    }
    return st;
}

JNIEXPORT jobject JNICALL
Java_com_bradebex_vcemobileandroid_examparser_ExamFileReader_preparseExamFile(JNIEnv *env, jobject thiz,
                                                                              jstring path)
{
    ExamDoc d;
    jobject st;
    (void) thiz;
    if (!load_from_jpath(env, path, &d)) {
        return NULL;
    }
    st = build_structure(env, &d);
    doc_free(&d);
    return st;
}

JNIEXPORT jint JNICALL
Java_com_bradebex_vcemobileandroid_examparser_ExamFileReader_getQuestionSectionId(JNIEnv *env, jobject thiz,
                                                                                  jstring path, jint offset)
{
    ExamDoc d;
    const QuestionDef *q;
    jint id = -1;
    (void) thiz;
    if (!load_from_jpath(env, path, &d)) {
        return -1;
    }
    q = find_question(&d, (long) offset);
    if (q != NULL) {
        id = (jint) q->section_id;
    }
    doc_free(&d);
    return id;
}

/* Writes the images, pages; returns 0 on failure. */
static int write_question_files(const char *dir, const QuestionDef *q, const char *folder, const Titles *t)
{
    Buf page = { 0 };
    size_t i;
    char name[48];
    int ok = 1;

    for (i = 0; i < q->images.n && ok; i++) {
        Buf png = { 0 };
        image_file_name(name, sizeof name, "image", i);
        ok = image_from_spec(q->images.v[i].spec, &png) && write_file(dir, name, png.p, png.n);
        buf_free(&png);
    }
    for (i = 0; i < q->exhibits.n && ok; i++) {
        Buf png = { 0 };
        image_file_name(name, sizeof name, "exhibit", i);
        ok = image_from_spec(q->exhibits.v[i].spec, &png) && write_file(dir, name, png.p, png.n);
        buf_free(&png);
    }
    if (ok && q->has_case) {
        build_case_study_page(&page, q, folder, t);
        ok = !page.failed && write_file(dir, "casestudy.html", page.p, page.n);
        buf_free(&page);
        page.failed = 0;
    }
    if (ok) {
        build_question_page(&page, q, folder, t);
        ok = !page.failed && write_file(dir, "question.html", page.p, page.n);
        buf_free(&page);
    }
    return ok;
}

static jobject build_question(JNIEnv *env, const QuestionDef *q)
{
    ListApi api;
    jobject question = NULL, answers = NULL, exhibits = NULL, case_study = NULL;
    size_t i;
    int ok = 0;

    if (!list_api_init(env, &api)) {
        list_api_free(env, &api);
        return NULL;
    }
    question = new_object(env, PKG "Question");
    answers = list_new(env, &api);
    exhibits = list_new(env, &api);
    if (question == NULL || answers == NULL || exhibits == NULL) {
        goto done;
    }
    for (i = 0; i < (size_t) q->n_answers; i++) {
        jobject a = new_object(env, PKG "Answer");
        char letter = q->answers[i].letter;
        if (a == NULL || !set_str(env, a, "mLetter", &letter, 1) || !set_str(env, a, "mPositionLetter", &letter, 1)
                || !set_bool(env, a, "mIsCorrected", q->answers[i].correct) || !list_add(env, &api, answers, a)) {
            goto done;
        }
    }
    for (i = 0; i < q->exhibits.n; i++) {
        jobject e = new_object(env, PKG "Exhibit");
        char name[48];
        image_file_name(name, sizeof name, "exhibit", i);
        if (e == NULL || !set_span(env, e, "mTitle", q->exhibits.v[i].name)
                || !set_str(env, e, "mFileName", name, strlen(name)) || !list_add(env, &api, exhibits, e)) {
            goto done;
        }
    }
    if (q->has_case) {
        case_study = new_object(env, PKG "CaseStudy");
        if (case_study == NULL || !set_span(env, case_study, "mTitle", q->case_title)
                || !set_str(env, case_study, "mFileName", "casestudy.html", strlen("casestudy.html"))) {
            goto done;
        }
    }
    ok = set_int(env, question, "mQuestionOffset", (jint) q->offset)
         && set_str(env, question, "mFileName", "question.html", strlen("question.html"))
         && set_int(env, question, "mSectionId", (jint) q->section_id)
         && set_bool(env, question, "mIsSingleChoiceQuestion", q->choice == CHOICE_SINGLE)
         && set_bool(env, question, "mIsAnswersShufflingAllowed", q->shuffle)
         && set_obj(env, question, "mAnswers", "Ljava/util/List;", answers)
         && set_obj(env, question, "mExhibits", "Ljava/util/List;", exhibits)
         && set_obj(env, question, "mCaseStudy", "L" PKG "CaseStudy;", case_study);
    answers = exhibits = case_study = NULL;
done:
    if (answers != NULL) {
        (*env)->DeleteLocalRef(env, answers);
    }
    if (exhibits != NULL) {
        (*env)->DeleteLocalRef(env, exhibits);
    }
    if (case_study != NULL) {
        (*env)->DeleteLocalRef(env, case_study);
    }
    list_api_free(env, &api);
    if (!ok || (*env)->ExceptionCheck(env)) {
        if (question != NULL) {
            (*env)->DeleteLocalRef(env, question);
        }
        return NULL;
    }
    return question;
}

static const char *or_default(const char *s, const char *fallback)
{
    return s != NULL ? s : fallback;
}

JNIEXPORT jobject JNICALL
Java_com_bradebex_vcemobileandroid_examparser_ExamFileReader_getQuestion(JNIEnv *env, jobject thiz,
                                                                         jstring cacheDirPath, jstring path,
                                                                         jint offset, jstring exhibitsTitle,
                                                                         jstring caseStudyTitle,
                                                                         jstring yourAnswerTitle,
                                                                         jstring correctAnswerTitle)
{
    ExamDoc d;
    const QuestionDef *q;
    char *dir = NULL, *folder = NULL, *t_ex = NULL, *t_cs = NULL, *t_ya = NULL, *t_ca = NULL;
    Titles titles;
    jobject result = NULL;
    (void) thiz;

    if (!load_from_jpath(env, path, &d)) {
        return NULL;
    }
    q = find_question(&d, (long) offset);
    dir = jstring_to_utf8(env, cacheDirPath);
    if (q == NULL || dir == NULL || (folder = folder_name(dir, q->offset)) == NULL) {
        goto done;
    }
    t_ex = jstring_to_utf8(env, exhibitsTitle);
    t_cs = jstring_to_utf8(env, caseStudyTitle);
    t_ya = jstring_to_utf8(env, yourAnswerTitle);
    t_ca = jstring_to_utf8(env, correctAnswerTitle);
    titles.exhibits = or_default(t_ex, "Exhibits");
    titles.case_study = or_default(t_cs, "Case study");
    titles.your_answer = or_default(t_ya, "Your answer:");
    titles.correct_answer = or_default(t_ca, "Correct answer:");

    ensure_dir(dir);
    if (write_question_files(dir, q, folder, &titles)) {
        result = build_question(env, q);
    }
done:
    free(dir);
    free(folder);
    free(t_ex);
    free(t_cs);
    free(t_ya);
    free(t_ca);
    doc_free(&d);
    return result;
}

JNIEXPORT jstring JNICALL
Java_com_bradebex_vcemobileandroid_examparser_ExamFileReader_getExamDescription(JNIEnv *env, jobject thiz,
                                                                                jstring cacheDirPath, jstring path,
                                                                                jint descriptionOffset,
                                                                                jlong parserStyles)
{
    ExamDoc d;
    Buf page = { 0 };
    char *dir;
    jstring result = NULL;
    (void) thiz;
    (void) parserStyles;

    if (!load_from_jpath(env, path, &d)) {
        return NULL;
    }
    if (d.has_description && d.description_offset == (long) descriptionOffset) {
        build_description_page(&page, &d);
        if (!page.failed) {
            dir = jstring_to_utf8(env, cacheDirPath);
            if (dir != NULL) {
                ensure_dir(dir);
                (void) write_file(dir, "description.html", page.p, page.n);
                free(dir);
            }
            result = utf8_to_jstring(env, page.p, page.n);
        }
    }
    buf_free(&page);
    doc_free(&d);
    return result;
}

JNIEXPORT void JNICALL
Java_com_bradebex_vcemobileandroid_examparser_ExamFileReader_releaseParserData(JNIEnv *env, jobject thiz)
{
    /* Every call parses the file afresh and frees what it made, so nothing is kept. */
    (void) env;
    (void) thiz;
}

/*
 * Stand-in for libJNIEMV, the vendor's native EMV kernel that com.symevan.emv.EMVHandler loads with
 * System.loadLibrary("JNIEMV"). It implements EMVHandler's 24 native methods under their names and
 * signatures, so EMVHandler's Java stays as written, and runs a small EMV contact flow:
 *
 *   appSelect    SELECT 1PAY.SYS.DDF01, READ RECORD of its directory (or, without a PSE, SELECT of
 *                each terminal AID), candidates matched against the terminal's AIDs (addApp)
 *   finalSelect  SELECT of the chosen AID, its FCI stored
 *   getFinalApp  the terminal AID (9F06) and version (9F09) for it
 *   getProcessOption  GET PROCESSING OPTIONS with the PDOL data, AIP and AFL stored
 *   readAppData  READ RECORD of every AFL record: PAN (5A), track 2 (57), dates, CDOLs, CVM list
 *   cardAuth     no RSA here: offline data authentication is marked not performed in the TVR
 *   transProcess processing restrictions (version, dates) and the CVM list (offline plaintext
 *                PIN by VERIFY, online PIN, signature, no CVM)
 *   actionAnalyse     first GENERATE AC (ARQC when forced online or the TVR is not clean, else TC)
 *   onlineDataProcess issuer scripts (71 before, 72 after) and the second GENERATE AC
 *
 * Card commands do not leave from here: the kernel posts each one and waits; EMVHandler's APDU
 * thread takes it with getApduCommand, sends it through PosDevice.sendApduString and hands the
 * reply back with setApduResult; finishExchangeAPDU cancels the wait. Statuses go to
 * EMVHandler.status, with the values of app.device.emv.EmvFlags read from that class. Data elements
 * are kept as tag/value pairs and read back as lower-case hex (getTLVDataByTag).
 *
 * The handshake (getShakeHand/setShakeHand) checks that the terminal answered the kernel's random
 * challenge (status 00, then the challenge): checkSignatureStatus is 1 only after that.
 *
 * Build: gcc -shared -fPIC -O2 -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *            -o <dir on java.library.path>/libJNIEMV.so stubs/jni/jniemv.c -lpthread
 */
#include <jni.h>
#include <errno.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/time.h>
#include <time.h>

typedef unsigned char u8;

/* ---- EmvFlags, read from Java ---- */

static struct {
    int loaded;
    int ok, plainPin, onlinePin, encPin, needReselect, gpoReselect, gpoRejected;
    int commError, terminated, declined, notAccepted, offlineApproved;
    int onlineApproved, onlineDeclined, onlineFailed, partialMatch;
} F;

static int flag(JNIEnv *env, jclass c, const char *name) {
    jfieldID id = (*env)->GetStaticFieldID(env, c, name, "I");
    return id ? (*env)->GetStaticIntField(env, c, id) : 0;
}

static void load_flags(JNIEnv *env) {
    if (F.loaded) {
        return;
    }
    jclass c = (*env)->FindClass(env, "app/device/emv/EmvFlags");
    if (c == NULL) {
        return;
    }
    F.ok = flag(env, c, "STATUS_OK");
    F.plainPin = flag(env, c, "CVM_OFFLINE_PLAIN_PIN");
    F.onlinePin = flag(env, c, "CVM_ONLINE_PIN");
    F.encPin = flag(env, c, "CVM_OFFLINE_ENCRYPTED_PIN");
    F.needReselect = flag(env, c, "NEED_RESELECT");
    F.gpoReselect = flag(env, c, "GPO_RESELECT");
    F.gpoRejected = flag(env, c, "GPO_REJECTED");
    F.commError = flag(env, c, "COMM_ERROR");
    F.terminated = flag(env, c, "TERMINATED");
    F.declined = flag(env, c, "DECLINED");
    F.notAccepted = flag(env, c, "NOT_ACCEPTED");
    F.offlineApproved = flag(env, c, "OFFLINE_APPROVED");
    F.onlineApproved = flag(env, c, "ONLINE_APPROVED");
    F.onlineDeclined = flag(env, c, "ONLINE_DECLINED");
    F.onlineFailed = flag(env, c, "ONLINE_FAILED");
    F.partialMatch = flag(env, c, "PARTIAL_MATCH");
    (*env)->DeleteLocalRef(env, c);
    F.loaded = 1;
}

static void set_status(JNIEnv *env, jobject thiz, int value) {
    jclass c = (*env)->GetObjectClass(env, thiz);
    jfieldID id = (*env)->GetFieldID(env, c, "status", "I");
    (*env)->SetIntField(env, thiz, id, value);
    (*env)->DeleteLocalRef(env, c);
}

static int get_status(JNIEnv *env, jobject thiz) {
    jclass c = (*env)->GetObjectClass(env, thiz);
    jfieldID id = (*env)->GetFieldID(env, c, "status", "I");
    int value = (*env)->GetIntField(env, thiz, id);
    (*env)->DeleteLocalRef(env, c);
    return value;
}

/* ---- hex ---- */

static int hexval(char c) {
    if (c >= '0' && c <= '9') return c - '0';
    if (c >= 'a' && c <= 'f') return c - 'a' + 10;
    if (c >= 'A' && c <= 'F') return c - 'A' + 10;
    return -1;
}

/* Returns the byte count, or -1 for odd length or a non-hex digit. */
static int from_hex(const char *s, u8 *out, int max) {
    int n = (int) strlen(s);
    if (n % 2 != 0 || n / 2 > max) return -1;
    for (int i = 0; i < n / 2; i++) {
        int h = hexval(s[2 * i]), l = hexval(s[2 * i + 1]);
        if (h < 0 || l < 0) return -1;
        out[i] = (u8) (h << 4 | l);
    }
    return n / 2;
}

static void to_hex(const u8 *b, int n, char *out) {
    static const char d[] = "0123456789abcdef";
    for (int i = 0; i < n; i++) {
        out[2 * i] = d[b[i] >> 4];
        out[2 * i + 1] = d[b[i] & 15];
    }
    out[2 * n] = 0;
}

/* Reads a Java hex String into out; -1 when null or not hex. */
static int jhex(JNIEnv *env, jstring s, u8 *out, int max) {
    if (s == NULL) return -1;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    int n = from_hex(c, out, max);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return n;
}

static jobject field_object(JNIEnv *env, jobject o, const char *name, const char *sig) {
    jclass c = (*env)->GetObjectClass(env, o);
    jfieldID id = (*env)->GetFieldID(env, c, name, sig);
    (*env)->DeleteLocalRef(env, c);
    if (id == NULL) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    return (*env)->GetObjectField(env, o, id);
}

static jint field_int(JNIEnv *env, jobject o, const char *name, const char *sig) {
    jclass c = (*env)->GetObjectClass(env, o);
    jfieldID id = (*env)->GetFieldID(env, c, name, sig);
    (*env)->DeleteLocalRef(env, c);
    if (id == NULL) {
        (*env)->ExceptionClear(env);
        return 0;
    }
    if (sig[0] == 'B') return (*env)->GetByteField(env, o, id) & 0xff;
    if (sig[0] == 'Z') return (*env)->GetBooleanField(env, o, id);
    if (sig[0] == 'S') return (*env)->GetShortField(env, o, id);
    if (sig[0] == 'J') return (jint) (*env)->GetLongField(env, o, id);
    return (*env)->GetIntField(env, o, id);
}

static jlong field_long(JNIEnv *env, jobject o, const char *name) {
    jclass c = (*env)->GetObjectClass(env, o);
    jfieldID id = (*env)->GetFieldID(env, c, name, "J");
    (*env)->DeleteLocalRef(env, c);
    if (id == NULL) {
        (*env)->ExceptionClear(env);
        return 0;
    }
    return (*env)->GetLongField(env, o, id);
}

static void random_bytes(u8 *b, int n) {
    static int seeded;
    FILE *f = fopen("/dev/urandom", "rb");
    if (f != NULL && fread(b, 1, (size_t) n, f) == (size_t) n) {
        fclose(f);
        return;
    }
    if (f != NULL) fclose(f);
    if (!seeded) {
        srand((unsigned) time(NULL));
        seeded = 1;
    }
    for (int i = 0; i < n; i++) b[i] = (u8) rand();
}

/* ---- data elements ---- */

#define MAX_TLV 128
#define MAX_VALUE 252

typedef struct {
    unsigned tag;
    int len;
    u8 v[MAX_VALUE];
} Tlv;

static Tlv store[MAX_TLV];
static int nstore;
static int nconfig; /* entries that kernelInit set; a new transaction keeps only these */

static Tlv *tlv_get(unsigned tag) {
    for (int i = 0; i < nstore; i++) {
        if (store[i].tag == tag) return &store[i];
    }
    return NULL;
}

static void tlv_set(unsigned tag, const u8 *v, int len) {
    if (len > MAX_VALUE) len = MAX_VALUE;
    Tlv *t = tlv_get(tag);
    if (t == NULL) {
        if (nstore == MAX_TLV) return;
        t = &store[nstore++];
        t->tag = tag;
    }
    memcpy(t->v, v, (size_t) len);
    t->len = len;
}

static void tlv_set_hex(unsigned tag, const char *hex) {
    u8 b[MAX_VALUE];
    int n = from_hex(hex, b, MAX_VALUE);
    if (n >= 0) tlv_set(tag, b, n);
}

static void tlv_set_byte(unsigned tag, int value) {
    u8 b = (u8) value;
    tlv_set(tag, &b, 1);
}

/* Numeric (n) amount: 12 BCD digits in 6 bytes. */
static void tlv_set_amount(unsigned tag, long long value) {
    char digits[13];
    u8 b[6];
    snprintf(digits, sizeof digits, "%012lld", value < 0 ? 0 : value % 1000000000000LL);
    from_hex(digits, b, 6);
    tlv_set(tag, b, 6);
}

static void tvr_set(int byte, int bit) {
    Tlv *t = tlv_get(0x95);
    if (t == NULL) {
        u8 zero[5] = {0};
        tlv_set(0x95, zero, 5);
        t = tlv_get(0x95);
    }
    t->v[byte] |= (u8) bit;
}

static void tsi_set(int byte, int bit) {
    Tlv *t = tlv_get(0x9b);
    if (t == NULL) {
        u8 zero[2] = {0};
        tlv_set(0x9b, zero, 2);
        t = tlv_get(0x9b);
    }
    t->v[byte] |= (u8) bit;
}

/* BER-TLV: reads tag and length at p; returns the header size or -1. */
static int tlv_header(const u8 *p, int n, unsigned *tag, int *len, int *constructed) {
    int i = 0;
    if (n < 2) return -1;
    unsigned t = p[i++];
    *constructed = (t & 0x20) != 0;
    if ((t & 0x1f) == 0x1f) {
        do {
            if (i >= n) return -1;
            t = t << 8 | p[i];
        } while (p[i++] & 0x80);
    }
    if (i >= n) return -1;
    int l = p[i++];
    if (l == 0x81) {
        if (i >= n) return -1;
        l = p[i++];
    } else if (l == 0x82) {
        if (i + 1 >= n) return -1;
        l = p[i] << 8 | p[i + 1];
        i += 2;
    } else if (l > 0x80) {
        return -1;
    }
    if (i + l > n) return -1;
    *tag = t;
    *len = l;
    return i;
}

/* Stores every primitive element inside p (constructed ones are walked into). */
static int tlv_parse_store(const u8 *p, int n) {
    int i = 0;
    while (i < n) {
        if (p[i] == 0x00 || p[i] == 0xff) { /* padding between elements */
            i++;
            continue;
        }
        unsigned tag;
        int len, constructed;
        int h = tlv_header(p + i, n - i, &tag, &len, &constructed);
        if (h < 0) return -1;
        if (constructed) {
            if (tlv_parse_store(p + i + h, len) < 0) return -1;
        } else {
            tlv_set(tag, p + i + h, len);
        }
        i += h + len;
    }
    return 0;
}

/* Finds tag anywhere inside p; returns its value and sets *len, or NULL. */
static const u8 *tlv_find(const u8 *p, int n, unsigned want, int *len) {
    int i = 0;
    while (i < n) {
        if (p[i] == 0x00 || p[i] == 0xff) {
            i++;
            continue;
        }
        unsigned tag;
        int l, constructed;
        int h = tlv_header(p + i, n - i, &tag, &l, &constructed);
        if (h < 0) return NULL;
        if (tag == want) {
            *len = l;
            return p + i + h;
        }
        if (constructed) {
            const u8 *inner = tlv_find(p + i + h, l, want, len);
            if (inner != NULL) return inner;
        }
        i += h + l;
    }
    return NULL;
}

static int is_numeric_tag(unsigned tag) {
    return tag == 0x9f02 || tag == 0x9f03 || tag == 0x9f1a || tag == 0x5f2a || tag == 0x9a
        || tag == 0x9c || tag == 0x9f21 || tag == 0x5f36 || tag == 0x9f41;
}

/* Data for a DOL (tag, length pairs) from the stored elements; missing ones are zeros. */
static int build_dol(const u8 *dol, int n, u8 *out, int max) {
    int i = 0, o = 0;
    while (i < n) {
        unsigned tag = dol[i++];
        if ((tag & 0x1f) == 0x1f) {
            while (i < n) {
                tag = tag << 8 | dol[i];
                if (!(dol[i++] & 0x80)) break;
            }
        }
        if (i >= n) return -1;
        int len = dol[i++];
        if (o + len > max) return -1;
        memset(out + o, 0, (size_t) len);
        Tlv *t = tlv_get(tag);
        if (t != NULL) {
            if (t->len >= len) {
                memcpy(out + o, is_numeric_tag(tag) ? t->v + t->len - len : t->v, (size_t) len);
            } else if (is_numeric_tag(tag)) {
                memcpy(out + o + len - t->len, t->v, (size_t) t->len);
            } else {
                memcpy(out + o, t->v, (size_t) t->len);
            }
        }
        o += len;
    }
    return o;
}

/* ---- the card exchange, shared with EMVHandler's APDU thread ---- */

enum { X_IDLE, X_PENDING, X_TAKEN, X_DONE };

static pthread_mutex_t xlock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t xcond = PTHREAD_COND_INITIALIZER;
static int xstate = X_IDLE;
static int xcancelled;
static u8 xheader[4];
static u8 xbody[256];
static int xlc, xle;
static u8 xresp[1024];
static int xresplen;

#define EXCHANGE_TIMEOUT_SECONDS 15

/*
 * Sends one command and waits for the reply (data then SW1 SW2). Returns the reply length, or -1
 * when the exchange was cancelled, timed out or the reply has no status word; then the status
 * becomes COMM_ERROR unless the APDU thread already set another error.
 */
static int exchange(JNIEnv *env, jobject thiz, const u8 *header, const u8 *body, int lc, u8 *resp, int max) {
    pthread_mutex_lock(&xlock);
    int n = -1;
    if (!xcancelled) {
        memcpy(xheader, header, 4);
        if (lc > 0) memcpy(xbody, body, (size_t) lc);
        xlc = lc;
        xle = 0;
        xstate = X_PENDING;
        struct timeval now;
        gettimeofday(&now, NULL);
        struct timespec until = { now.tv_sec + EXCHANGE_TIMEOUT_SECONDS, now.tv_usec * 1000L };
        while (xstate != X_DONE && !xcancelled) {
            if (pthread_cond_timedwait(&xcond, &xlock, &until) == ETIMEDOUT) break;
        }
        if (xstate == X_DONE && xresplen >= 2 && xresplen <= max) {
            memcpy(resp, xresp, (size_t) xresplen);
            n = xresplen;
        }
        xstate = X_IDLE;
    }
    pthread_mutex_unlock(&xlock);
    if (n < 0 && get_status(env, thiz) == F.ok) {
        set_status(env, thiz, F.commError);
    }
    return n;
}

static int sw(const u8 *r, int n) {
    return n >= 2 ? r[n - 2] << 8 | r[n - 1] : -1;
}

static int select_aid(JNIEnv *env, jobject thiz, const u8 *name, int len, int next, u8 *r, int max) {
    u8 h[4] = {0x00, 0xa4, 0x04, (u8) (next ? 0x02 : 0x00)};
    return exchange(env, thiz, h, name, len, r, max);
}

static int read_record(JNIEnv *env, jobject thiz, int sfi, int record, u8 *r, int max) {
    u8 h[4] = {0x00, 0xb2, (u8) record, (u8) (sfi << 3 | 4)};
    return exchange(env, thiz, h, NULL, 0, r, max);
}

/* ---- kernel state ---- */

typedef struct {
    u8 aid[16];
    int len;
    int partial;
    int version;
} TermApp;

typedef struct {
    u8 aid[16];
    int len;
    char label[33];
    int priority;
    int hasPriority;
} Candidate;

typedef struct {
    u8 rid[5];
    int index;
} KeyRef;

static TermApp apps[16];
static int napps;
static Candidate cands[16];
static int ncands;
static KeyRef capks[32];
static int ncapks;
static KeyRef revocs[32];
static int nrevocs;
static int forceOnline;
static u8 challenge[8];
static int handshakeOk;
static int cvmNext;        /* index of the CVM rule to try next */
static u8 cvmRule[2];      /* the rule being performed */
static int firstCid = -1;
static char scriptResults[2 * 5 * 16 + 1];
static int nscripts;

static int terminal_match(const u8 *aid, int len, int *which) {
    for (int i = 0; i < napps; i++) {
        if (apps[i].len == len && memcmp(apps[i].aid, aid, (size_t) len) == 0) {
            *which = i;
            return 1;
        }
        if (apps[i].partial && len > apps[i].len && memcmp(apps[i].aid, aid, (size_t) apps[i].len) == 0) {
            *which = i;
            return 1;
        }
    }
    return 0;
}

static void add_candidate(const u8 *aid, int len, const u8 *label, int labelLen, const u8 *priority) {
    int which;
    if (ncands == 16 || len > 16 || !terminal_match(aid, len, &which)) return;
    for (int i = 0; i < ncands; i++) {
        if (cands[i].len == len && memcmp(cands[i].aid, aid, (size_t) len) == 0) return;
    }
    Candidate *c = &cands[ncands++];
    memcpy(c->aid, aid, (size_t) len);
    c->len = len;
    int k = 0;
    for (int i = 0; label != NULL && i < labelLen && k < 32; i++) {
        if (label[i] >= 0x20 && label[i] < 0x7f && label[i] != '"' && label[i] != '\\') c->label[k++] = (char) label[i];
    }
    c->label[k] = 0;
    c->hasPriority = priority != NULL;
    c->priority = priority != NULL ? priority[0] : 0;
}

static void reset_transaction(void) {
    nstore = nconfig;
    u8 zero[5] = {0};
    u8 un[4];
    tlv_set(0x95, zero, 5);
    tlv_set(0x9b, zero, 2);
    random_bytes(un, 4);
    tlv_set(0x9f37, un, 4);
    ncands = 0;
    firstCid = -1;
    nscripts = 0;
    scriptResults[0] = 0;
    cvmNext = 0;
}

/* ---- natives: set-up ---- */

static void put_string(JNIEnv *env, jobject o, const char *field, unsigned tag) {
    jstring s = (jstring) field_object(env, o, field, "Ljava/lang/String;");
    u8 b[MAX_VALUE];
    int n = jhex(env, s, b, MAX_VALUE);
    if (n >= 0) tlv_set(tag, b, n);
    if (s != NULL) (*env)->DeleteLocalRef(env, s);
}

JNIEXPORT void JNICALL Java_com_symevan_emv_EMVHandler_kernelInit(JNIEnv *env, jobject thiz, jobject params, jobject config) {
    load_flags(env);
    nstore = 0;
    napps = 0;
    ncapks = 0;
    nrevocs = 0;
    if (params != NULL) {
        put_string(env, params, "merchantName", 0x9f4e);
        put_string(env, params, "merchantCategoryCode", 0x9f15);
        put_string(env, params, "merchantId", 0x9f16);
        put_string(env, params, "terminalId", 0x9f1c);
        tlv_set_byte(0x9f35, field_int(env, params, "terminalType", "B"));
        put_string(env, params, "terminalCapabilities", 0x9f33);
        put_string(env, params, "additionalCapabilities", 0x9f40);
        put_string(env, params, "countryCode", 0x9f1a);
        put_string(env, params, "ifdSerial", 0x9f1e);
    }
    if (config != NULL) {
        tlv_set_byte(0x9c, field_int(env, config, "transactionType", "B"));
        forceOnline = field_int(env, config, "forceOnline", "Z");
        tlv_set_byte(0x9f39, field_int(env, config, "posEntryMode", "B"));
        put_string(env, config, "currencyCode", 0x5f2a);
        tlv_set_byte(0x5f36, field_int(env, config, "currencyExponent", "B"));
        tlv_set_amount(0x9f02, field_long(env, config, "amount"));
        tlv_set_amount(0x9f03, field_long(env, config, "otherAmount"));
        put_string(env, config, "transDate", 0x9a);
        put_string(env, config, "transTime", 0x9f21);
    }
    if (tlv_get(0x9a) == NULL || tlv_get(0x9f21) == NULL) {
        time_t now = time(NULL);
        struct tm tm;
        char s[7];
        localtime_r(&now, &tm);
        if (tlv_get(0x9a) == NULL) {
            strftime(s, sizeof s, "%y%m%d", &tm);
            tlv_set_hex(0x9a, s);
        }
        if (tlv_get(0x9f21) == NULL) {
            strftime(s, sizeof s, "%H%M%S", &tm);
            tlv_set_hex(0x9f21, s);
        }
    }
    nconfig = nstore;
    reset_transaction();
    set_status(env, thiz, F.ok);
}

JNIEXPORT void JNICALL Java_com_symevan_emv_EMVHandler_addApp(JNIEnv *env, jobject thiz, jobject params) {
    load_flags(env);
    jstring aid = (jstring) field_object(env, params, "aid", "Ljava/lang/String;");
    TermApp a;
    a.len = jhex(env, aid, a.aid, 16);
    if (a.len < 5 || napps == 16) {
        set_status(env, thiz, F.terminated);
        return;
    }
    a.partial = field_int(env, params, "selectFlag", "I") == F.partialMatch;
    a.version = field_int(env, params, "appVersion", "B");
    apps[napps++] = a;
    set_status(env, thiz, F.ok);
}

static int key_ref(JNIEnv *env, jobject o, KeyRef *k) {
    jstring rid = (jstring) field_object(env, o, "rid", "Ljava/lang/String;");
    if (jhex(env, rid, k->rid, 5) != 5) return 0;
    k->index = field_int(env, o, "index", "B");
    return 1;
}

JNIEXPORT void JNICALL Java_com_symevan_emv_EMVHandler_addCapk(JNIEnv *env, jobject thiz, jobject capk) {
    load_flags(env);
    KeyRef k;
    u8 modulus[256];
    jstring m = (jstring) field_object(env, capk, "modulus", "Ljava/lang/String;");
    if (!key_ref(env, capk, &k) || jhex(env, m, modulus, 256) <= 0 || ncapks == 32) {
        set_status(env, thiz, F.terminated);
        return;
    }
    capks[ncapks++] = k;
    set_status(env, thiz, F.ok);
}

JNIEXPORT void JNICALL Java_com_symevan_emv_EMVHandler_addRevoc(JNIEnv *env, jobject thiz, jobject revocation) {
    load_flags(env);
    KeyRef k;
    if (!key_ref(env, revocation, &k) || nrevocs == 32) {
        set_status(env, thiz, F.terminated);
        return;
    }
    revocs[nrevocs++] = k;
    set_status(env, thiz, F.ok);
}

/* SHA-1 of RID, index, modulus and exponent, through java.security.MessageDigest. */
JNIEXPORT jstring JNICALL Java_com_symevan_emv_EMVHandler_getCapkCheckSum(JNIEnv *env, jobject thiz, jobject capk) {
    u8 data[5 + 1 + 256 + 3];
    KeyRef k;
    if (!key_ref(env, capk, &k)) return NULL;
    memcpy(data, k.rid, 5);
    data[5] = (u8) k.index;
    int n = jhex(env, (jstring) field_object(env, capk, "modulus", "Ljava/lang/String;"), data + 6, 256);
    if (n < 0) return NULL;
    int e = jhex(env, (jstring) field_object(env, capk, "exponent", "Ljava/lang/String;"), data + 6 + n, 3);
    if (e < 0) return NULL;
    jclass md = (*env)->FindClass(env, "java/security/MessageDigest");
    jmethodID getInstance = (*env)->GetStaticMethodID(env, md, "getInstance", "(Ljava/lang/String;)Ljava/security/MessageDigest;");
    jmethodID digest = (*env)->GetMethodID(env, md, "digest", "([B)[B");
    jobject sha = (*env)->CallStaticObjectMethod(env, md, getInstance, (*env)->NewStringUTF(env, "SHA-1"));
    if ((*env)->ExceptionCheck(env)) return NULL;
    jbyteArray in = (*env)->NewByteArray(env, 6 + n + e);
    (*env)->SetByteArrayRegion(env, in, 0, 6 + n + e, (jbyte *) data);
    jbyteArray out = (jbyteArray) (*env)->CallObjectMethod(env, sha, digest, in);
    if ((*env)->ExceptionCheck(env)) return NULL;
    u8 hash[20];
    char hex[41];
    (*env)->GetByteArrayRegion(env, out, 0, 20, (jbyte *) hash);
    to_hex(hash, 20, hex);
    return (*env)->NewStringUTF(env, hex);
}

JNIEXPORT jstring JNICALL Java_com_symevan_emv_EMVHandler_getShakeHand(JNIEnv *env, jobject thiz) {
    char hex[17];
    random_bytes(challenge, 8);
    handshakeOk = 0;
    to_hex(challenge, 8, hex);
    return (*env)->NewStringUTF(env, hex);
}

JNIEXPORT void JNICALL Java_com_symevan_emv_EMVHandler_setShakeHand(JNIEnv *env, jobject thiz, jbyteArray data) {
    u8 b[9];
    handshakeOk = 0;
    if (data != NULL && (*env)->GetArrayLength(env, data) == 9) {
        (*env)->GetByteArrayRegion(env, data, 0, 9, (jbyte *) b);
        handshakeOk = b[0] == 0x00 && memcmp(b + 1, challenge, 8) == 0;
    }
}

JNIEXPORT jint JNICALL Java_com_symevan_emv_EMVHandler_checkSignatureStatus(JNIEnv *env, jobject thiz) {
    return handshakeOk;
}

JNIEXPORT void JNICALL Java_com_symevan_emv_EMVHandler_setTLVData(JNIEnv *env, jobject thiz, jint tag, jstring value) {
    u8 b[MAX_VALUE];
    int n = jhex(env, value, b, MAX_VALUE);
    if (n >= 0) tlv_set((unsigned) tag, b, n);
}

JNIEXPORT jstring JNICALL Java_com_symevan_emv_EMVHandler_getTLVDataByTag(JNIEnv *env, jobject thiz, jint tag) {
    Tlv *t = tlv_get((unsigned) tag);
    if (t == NULL || t->len == 0) return NULL;
    char hex[2 * MAX_VALUE + 1];
    to_hex(t->v, t->len, hex);
    return (*env)->NewStringUTF(env, hex);
}

/* ---- natives: the APDU exchange ---- */

JNIEXPORT jobject JNICALL Java_com_symevan_emv_EMVHandler_getApduCommand(JNIEnv *env, jobject thiz) {
    u8 header[4], body[256];
    int lc, le;
    pthread_mutex_lock(&xlock);
    if (xstate != X_PENDING) {
        pthread_mutex_unlock(&xlock);
        return NULL;
    }
    xstate = X_TAKEN;
    memcpy(header, xheader, 4);
    memcpy(body, xbody, (size_t) xlc);
    lc = xlc;
    le = xle;
    pthread_mutex_unlock(&xlock);
    jclass c = (*env)->FindClass(env, "app/device/emv/ApduCommand");
    jmethodID init = (*env)->GetMethodID(env, c, "<init>", "([BI[BI)V");
    jbyteArray h = (*env)->NewByteArray(env, 4);
    jbyteArray b = (*env)->NewByteArray(env, lc);
    (*env)->SetByteArrayRegion(env, h, 0, 4, (jbyte *) header);
    (*env)->SetByteArrayRegion(env, b, 0, lc, (jbyte *) body);
    return (*env)->NewObject(env, c, init, h, lc, b, le);
}

JNIEXPORT void JNICALL Java_com_symevan_emv_EMVHandler_setApduResult(JNIEnv *env, jobject thiz, jobject result) {
    jbyteArray data = (jbyteArray) field_object(env, result, "data", "[B");
    int len = field_int(env, result, "command", "S") & 0xffff;
    pthread_mutex_lock(&xlock);
    if (xstate == X_TAKEN) {
        if (data == NULL || len > (int) sizeof xresp || len > (*env)->GetArrayLength(env, data)) {
            len = 0;
        }
        if (len > 0) (*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *) xresp);
        xresplen = len;
        xstate = X_DONE;
        pthread_cond_broadcast(&xcond);
    }
    pthread_mutex_unlock(&xlock);
}

JNIEXPORT void JNICALL Java_com_symevan_emv_EMVHandler_finishExchangeAPDU(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&xlock);
    xcancelled = 1;
    pthread_cond_broadcast(&xcond);
    pthread_mutex_unlock(&xlock);
}

/* ---- natives: the transaction ---- */

static void candidates_from_directory(const u8 *r, int n) {
    int len70;
    const u8 *p = tlv_find(r, n, 0x70, &len70);
    int i = 0;
    while (p != NULL && i < len70) {
        unsigned tag;
        int len, constructed;
        int h = tlv_header(p + i, len70 - i, &tag, &len, &constructed);
        if (h < 0) break;
        if (tag == 0x61) {
            int aidLen, labelLen = 0, prioLen;
            const u8 *aid = tlv_find(p + i + h, len, 0x4f, &aidLen);
            const u8 *label = tlv_find(p + i + h, len, 0x50, &labelLen);
            const u8 *prio = tlv_find(p + i + h, len, 0x87, &prioLen);
            if (aid != NULL) add_candidate(aid, aidLen, label, labelLen, prio);
        }
        i += h + len;
    }
}

JNIEXPORT jobject JNICALL Java_com_symevan_emv_EMVHandler_appSelect(JNIEnv *env, jobject thiz, jint selectMode) {
    static const u8 pse[] = "1PAY.SYS.DDF01";
    u8 r[1024];
    load_flags(env);
    pthread_mutex_lock(&xlock);
    xcancelled = 0;
    xstate = X_IDLE;
    pthread_mutex_unlock(&xlock);
    reset_transaction();
    set_status(env, thiz, F.ok);

    int n = select_aid(env, thiz, pse, 14, 0, r, sizeof r);
    if (n < 0) return NULL;
    if (sw(r, n) == 0x9000) {
        int sfiLen;
        const u8 *sfi = tlv_find(r, n - 2, 0x88, &sfiLen);
        int s = sfi != NULL && sfiLen == 1 ? sfi[0] : 1;
        for (int record = 1; record < 16; record++) {
            n = read_record(env, thiz, s, record, r, sizeof r);
            if (n < 0) return NULL;
            if (sw(r, n) != 0x9000) break;
            candidates_from_directory(r, n - 2);
        }
    } else if (sw(r, n) == 0x6a81) {
        set_status(env, thiz, F.terminated); /* card blocked */
        return NULL;
    }
    if (ncands == 0) {
        /* No directory: try each terminal AID, and for partial ones the next occurrences too. */
        for (int i = 0; i < napps; i++) {
            int next = 0;
            for (int tries = 0; tries < 8; tries++) {
                n = select_aid(env, thiz, apps[i].aid, apps[i].len, next, r, sizeof r);
                if (n < 0) return NULL;
                if (sw(r, n) != 0x9000) break;
                int nameLen, labelLen = 0, prioLen;
                const u8 *name = tlv_find(r, n - 2, 0x84, &nameLen);
                const u8 *label = tlv_find(r, n - 2, 0x50, &labelLen);
                const u8 *prio = tlv_find(r, n - 2, 0x87, &prioLen);
                if (name != NULL) add_candidate(name, nameLen, label, labelLen, prio);
                if (!apps[i].partial) break;
                next = 1;
            }
        }
    }

    jclass listClass = (*env)->FindClass(env, "java/util/ArrayList");
    jobject list = (*env)->NewObject(env, listClass, (*env)->GetMethodID(env, listClass, "<init>", "()V"));
    jmethodID add = (*env)->GetMethodID(env, listClass, "add", "(Ljava/lang/Object;)Z");
    for (int i = 0; i < ncands; i++) {
        char aid[33], json[160];
        to_hex(cands[i].aid, cands[i].len, aid);
        snprintf(json, sizeof json, "{\"priorityExistFlg\":%d,\"priority\":%d,\"aid\":\"%s\",\"appLabel\":\"%s\"}",
                 cands[i].hasPriority, cands[i].priority, aid, cands[i].label);
        jstring s = (*env)->NewStringUTF(env, json);
        (*env)->CallBooleanMethod(env, list, add, s);
        (*env)->DeleteLocalRef(env, s);
    }
    if (ncands == 0) set_status(env, thiz, F.notAccepted);
    return list;
}

JNIEXPORT void JNICALL Java_com_symevan_emv_EMVHandler_finalSelect(JNIEnv *env, jobject thiz, jint index) {
    u8 r[1024];
    load_flags(env);
    set_status(env, thiz, F.ok);
    if (index < 0 || index >= ncands) {
        set_status(env, thiz, F.terminated);
        return;
    }
    int n = select_aid(env, thiz, cands[index].aid, cands[index].len, 0, r, sizeof r);
    if (n < 0) return;
    int s = sw(r, n);
    if (s == 0x9000) {
        int len;
        const u8 *pdol = tlv_find(r, n - 2, 0x9f38, &len);
        Tlv *old = tlv_get(0x9f38);
        if (pdol == NULL && old != NULL) old->len = 0;
        if (tlv_parse_store(r, n - 2) < 0) {
            set_status(env, thiz, F.terminated);
            return;
        }
        tlv_set(0x4f, cands[index].aid, cands[index].len);
    } else if (s == 0x6a81 || s == 0x6283) {
        set_status(env, thiz, F.needReselect);
    } else {
        set_status(env, thiz, F.terminated);
    }
}

JNIEXPORT void JNICALL Java_com_symevan_emv_EMVHandler_getFinalApp(JNIEnv *env, jobject thiz) {
    load_flags(env);
    Tlv *aid = tlv_get(0x84);
    if (aid == NULL) aid = tlv_get(0x4f);
    int which;
    if (aid == NULL || !terminal_match(aid->v, aid->len, &which)) {
        set_status(env, thiz, F.notAccepted);
        return;
    }
    u8 version[2] = {0x00, (u8) apps[which].version};
    tlv_set(0x9f06, apps[which].aid, apps[which].len);
    tlv_set(0x9f09, version, 2);
    set_status(env, thiz, F.ok);
}

JNIEXPORT void JNICALL Java_com_symevan_emv_EMVHandler_getProcessOption(JNIEnv *env, jobject thiz) {
    u8 body[256], r[1024];
    load_flags(env);
    set_status(env, thiz, F.ok);
    Tlv *pdol = tlv_get(0x9f38);
    int n = 0;
    if (pdol != NULL && pdol->len > 0) {
        n = build_dol(pdol->v, pdol->len, body + 2, 250);
        if (n < 0) {
            set_status(env, thiz, F.terminated);
            return;
        }
    }
    body[0] = 0x83;
    body[1] = (u8) n;
    u8 h[4] = {0x80, 0xa8, 0x00, 0x00};
    int rn = exchange(env, thiz, h, body, n + 2, r, sizeof r);
    if (rn < 0) return;
    int s = sw(r, rn);
    if (s == 0x6985) {
        set_status(env, thiz, F.gpoReselect);
        return;
    }
    if (s == 0x6a81 || s == 0x6a82 || s == 0x6283) {
        set_status(env, thiz, F.gpoRejected);
        return;
    }
    if (s != 0x9000 || rn < 4) {
        set_status(env, thiz, F.terminated);
        return;
    }
    if (r[0] == 0x80) { /* format 1: AIP then AFL */
        int len, constructed;
        unsigned tag;
        int hl = tlv_header(r, rn - 2, &tag, &len, &constructed);
        if (hl < 0 || len < 6 || (len - 2) % 4 != 0) {
            set_status(env, thiz, F.terminated);
            return;
        }
        tlv_set(0x82, r + hl, 2);
        tlv_set(0x94, r + hl + 2, len - 2);
    } else if (r[0] != 0x77 || tlv_parse_store(r, rn - 2) < 0) {
        set_status(env, thiz, F.terminated);
        return;
    }
    Tlv *afl = tlv_get(0x94);
    if (tlv_get(0x82) == NULL || afl == NULL || afl->len == 0 || afl->len % 4 != 0) {
        set_status(env, thiz, F.terminated);
    }
}

JNIEXPORT void JNICALL Java_com_symevan_emv_EMVHandler_readAppData(JNIEnv *env, jobject thiz) {
    u8 r[1024], afl[MAX_VALUE];
    load_flags(env);
    set_status(env, thiz, F.ok);
    Tlv *t = tlv_get(0x94);
    if (t == NULL) {
        set_status(env, thiz, F.terminated);
        return;
    }
    int aflLen = t->len;
    memcpy(afl, t->v, (size_t) aflLen);
    for (int i = 0; i + 4 <= aflLen; i += 4) {
        int sfi = afl[i] >> 3;
        for (int record = afl[i + 1]; record <= afl[i + 2]; record++) {
            int n = read_record(env, thiz, sfi, record, r, sizeof r);
            if (n < 0) return;
            if (sw(r, n) != 0x9000 || r[0] != 0x70 || tlv_parse_store(r, n - 2) < 0) {
                set_status(env, thiz, F.terminated);
                return;
            }
        }
    }
    if (tlv_get(0x5a) == NULL || tlv_get(0x5f24) == NULL || tlv_get(0x8c) == NULL || tlv_get(0x8d) == NULL) {
        set_status(env, thiz, F.terminated); /* mandatory data missing */
    }
}

JNIEXPORT void JNICALL Java_com_symevan_emv_EMVHandler_cardAuth(JNIEnv *env, jobject thiz) {
    load_flags(env);
    /* No public-key arithmetic in this kernel: SDA, DDA and CDA are never performed. */
    tvr_set(0, 0x80);
    set_status(env, thiz, F.ok);
}

static int terminal_supports(int method) {
    Tlv *caps = tlv_get(0x9f33);
    int b = caps != NULL && caps->len >= 2 ? caps->v[1] : 0;
    switch (method) {
        case 0x01: return (b & 0x80) != 0;
        case 0x02: return (b & 0x40) != 0;
        case 0x1e: return (b & 0x20) != 0;
        case 0x1f: return (b & 0x08) != 0;
        default: return 0; /* 04 offline enciphered PIN needs RSA, not here */
    }
}

static void set_cvm_result(int result) {
    u8 v[3] = {cvmRule[0], cvmRule[1], (u8) result};
    tlv_set(0x9f34, v, 3);
}

static int pin_tries(JNIEnv *env, jobject thiz) {
    u8 h[4] = {0x80, 0xca, 0x9f, 0x17}, r[64];
    int n = exchange(env, thiz, h, NULL, 0, r, sizeof r);
    if (n < 0) return -1;
    int len;
    const u8 *v = tlv_find(r, n - 2, 0x9f17, &len);
    return sw(r, n) == 0x9000 && v != NULL && len == 1 ? v[0] : 3;
}

/*
 * Goes on through the CVM list from cvmNext. Returns the PIN tries when a PIN is asked for (the
 * status then names the PIN type), else 0 with status OK, or -1 after a card error.
 */
static int cvm_continue(JNIEnv *env, jobject thiz) {
    Tlv *list = tlv_get(0x8e);
    set_status(env, thiz, F.ok);
    while (list != NULL && 8 + 2 * cvmNext + 1 < list->len) {
        u8 method = list->v[8 + 2 * cvmNext], condition = list->v[9 + 2 * cvmNext];
        cvmNext++;
        int code = method & 0x3f, applies;
        Tlv *type = tlv_get(0x9c), *termType = tlv_get(0x9f35);
        int cash = type != NULL && type->v[0] == 0x01, cashback = type != NULL && type->v[0] == 0x09;
        int unattended = termType != NULL && (termType->v[0] & 0x0f) >= 4;
        switch (condition) {
            case 0x00: applies = 1; break;                          /* always */
            case 0x01: applies = cash && unattended; break;         /* unattended cash */
            case 0x02: applies = !cash && !cashback; break;         /* not cash or cashback */
            case 0x03: applies = terminal_supports(code); break;    /* terminal supports the CVM */
            case 0x04: applies = cash && !unattended; break;        /* manual cash */
            case 0x05: applies = cashback; break;                   /* purchase with cashback */
            default: applies = 0; break; /* amount conditions need the card's currency (9F42): skipped */
        }
        if (!applies) continue;
        cvmRule[0] = method;
        cvmRule[1] = condition;
        if (code == 0x00) break; /* fail CVM processing */
        if (!terminal_supports(code)) {
            if (method & 0x40) continue;
            break;
        }
        if (code == 0x1f) {
            set_cvm_result(0x02);
            return 0;
        }
        if (code == 0x1e) {
            set_cvm_result(0x00);
            return 0;
        }
        if (code == 0x02) {
            set_status(env, thiz, F.onlinePin);
            return 1;
        }
        if (code == 0x01) {
            int tries = pin_tries(env, thiz);
            if (tries < 0) return -1;
            if (tries == 0) {
                tvr_set(2, 0x20); /* PIN try limit exceeded */
                if (method & 0x40) continue;
                break;
            }
            set_status(env, thiz, F.plainPin);
            return tries;
        }
    }
    tvr_set(2, 0x80); /* cardholder verification was not successful */
    cvmRule[0] = 0x3f;
    cvmRule[1] = 0x00;
    set_cvm_result(0x01);
    set_status(env, thiz, F.ok);
    return 0;
}

/* BCD YYMMDD as a comparable number, years 50-99 in the 1900s. */
static long date_value(const u8 *d) {
    int yy = (d[0] >> 4) * 10 + (d[0] & 15);
    long year = yy < 50 ? 2000 + yy : 1900 + yy;
    return year * 10000 + ((d[1] >> 4) * 10 + (d[1] & 15)) * 100 + (d[2] >> 4) * 10 + (d[2] & 15);
}

JNIEXPORT jint JNICALL Java_com_symevan_emv_EMVHandler_transProcess(JNIEnv *env, jobject thiz) {
    load_flags(env);
    set_status(env, thiz, F.ok);
    /* processing restrictions */
    Tlv *cardVersion = tlv_get(0x9f08), *termVersion = tlv_get(0x9f09);
    if (cardVersion != NULL && termVersion != NULL && (cardVersion->len != termVersion->len
            || memcmp(cardVersion->v, termVersion->v, (size_t) cardVersion->len) != 0)) {
        tvr_set(1, 0x80);
    }
    Tlv *today = tlv_get(0x9a), *expiry = tlv_get(0x5f24), *effective = tlv_get(0x5f25);
    if (today != NULL && today->len == 3) {
        if (expiry != NULL && expiry->len == 3 && date_value(expiry->v) < date_value(today->v)) tvr_set(1, 0x40);
        if (effective != NULL && effective->len == 3 && date_value(effective->v) > date_value(today->v)) tvr_set(1, 0x20);
    }
    /* terminal risk management: a forced online transaction is flagged as merchant-forced */
    if (forceOnline) tvr_set(3, 0x08);
    tsi_set(0, 0x08);
    /* cardholder verification */
    Tlv *aip = tlv_get(0x82);
    if (aip == NULL || !(aip->v[0] & 0x10) || tlv_get(0x8e) == NULL) {
        u8 none[3] = {0x3f, 0x00, 0x00};
        tlv_set(0x9f34, none, 3);
        return 0;
    }
    tsi_set(0, 0x40);
    cvmNext = 0;
    return cvm_continue(env, thiz);
}

JNIEXPORT void JNICALL Java_com_symevan_emv_EMVHandler_pinVerify(JNIEnv *env, jobject thiz, jint pinType, jstring pin) {
    char digits[16] = {0};
    load_flags(env);
    if (pin != NULL) {
        const char *c = (*env)->GetStringUTFChars(env, pin, NULL);
        strncpy(digits, c, 15);
        (*env)->ReleaseStringUTFChars(env, pin, c);
    }
    int length = (int) strlen(digits);
    for (int i = 0; i < length; i++) {
        if (digits[i] < '0' || digits[i] > '9') length = 0;
    }
    set_status(env, thiz, F.ok);
    if (length < 4 || length > 12) {
        tvr_set(2, 0x08); /* PIN pad present, PIN not entered */
        if (cvmRule[0] & 0x40) {
            cvm_continue(env, thiz);
        } else {
            tvr_set(2, 0x80);
            set_cvm_result(0x01);
        }
        return;
    }
    if (pinType == F.onlinePin) {
        tvr_set(2, 0x04); /* online PIN entered */
        set_cvm_result(0x00);
        return;
    }
    if (pinType == F.plainPin) {
        u8 block[8], r[64];
        memset(block, 0xff, sizeof block);
        block[0] = (u8) (0x20 | length);
        for (int i = 0; i < length; i++) {
            int d = digits[i] - '0';
            block[1 + i / 2] = (u8) (i % 2 == 0 ? (d << 4) | (block[1 + i / 2] & 0x0f) : (block[1 + i / 2] & 0xf0) | d);
        }
        u8 h[4] = {0x00, 0x20, 0x00, 0x80};
        int n = exchange(env, thiz, h, block, 8, r, sizeof r);
        if (n < 0) return;
        int s = sw(r, n);
        if (s == 0x9000) {
            set_cvm_result(0x02);
            return;
        }
        if ((s & 0xfff0) == 0x63c0 && (s & 0x0f) > 0) {
            set_status(env, thiz, F.plainPin); /* wrong PIN, tries left: ask again */
            return;
        }
        tvr_set(2, 0x20); /* try limit exceeded or PIN blocked */
    }
    /* offline enciphered PIN is not supported; a failed offline PIN goes on down the list */
    if (cvmRule[0] & 0x40) {
        cvm_continue(env, thiz);
    } else {
        tvr_set(2, 0x80);
        set_cvm_result(0x01);
    }
}

/* GENERATE AC with the data for the given CDOL; stores the answer and returns the CID, or -1. */
static int generate_ac(JNIEnv *env, jobject thiz, int type, unsigned cdolTag) {
    u8 data[256], r[512];
    Tlv *cdol = tlv_get(cdolTag);
    if (cdol == NULL) {
        set_status(env, thiz, F.terminated);
        return -1;
    }
    int n = build_dol(cdol->v, cdol->len, data, sizeof data);
    if (n < 0) {
        set_status(env, thiz, F.terminated);
        return -1;
    }
    u8 h[4] = {0x80, 0xae, (u8) type, 0x00};
    int rn = exchange(env, thiz, h, data, n, r, sizeof r);
    if (rn < 0) return -1;
    int s = sw(r, rn);
    if (s != 0x9000) {
        set_status(env, thiz, s == 0x6985 ? F.notAccepted : F.terminated);
        return -1;
    }
    if (r[0] == 0x80) { /* format 1: CID, ATC, AC, IAD */
        unsigned tag;
        int len, constructed;
        int hl = tlv_header(r, rn - 2, &tag, &len, &constructed);
        if (hl < 0 || len < 11) {
            set_status(env, thiz, F.terminated);
            return -1;
        }
        tlv_set(0x9f27, r + hl, 1);
        tlv_set(0x9f36, r + hl + 1, 2);
        tlv_set(0x9f26, r + hl + 3, 8);
        if (len > 11) tlv_set(0x9f10, r + hl + 11, len - 11);
    } else if (r[0] != 0x77 || tlv_parse_store(r, rn - 2) < 0) {
        set_status(env, thiz, F.terminated);
        return -1;
    }
    Tlv *cid = tlv_get(0x9f27);
    if (cid == NULL || tlv_get(0x9f26) == NULL) {
        set_status(env, thiz, F.terminated);
        return -1;
    }
    return cid->v[0] & 0xc0;
}

JNIEXPORT jint JNICALL Java_com_symevan_emv_EMVHandler_actionAnalyse(JNIEnv *env, jobject thiz) {
    load_flags(env);
    set_status(env, thiz, F.ok);
    /* terminal action analysis without action codes: online when forced or anything but
       "offline data authentication not performed" is set in the TVR, otherwise offline */
    Tlv *tvr = tlv_get(0x95);
    int clean = 1;
    for (int i = 0; tvr != NULL && i < tvr->len; i++) {
        if ((i == 0 ? tvr->v[i] & 0x7f : tvr->v[i]) != 0) clean = 0;
    }
    int requested = forceOnline || !clean ? 0x80 : 0x40;
    int cid = generate_ac(env, thiz, requested, 0x8c);
    tsi_set(0, 0x20);
    firstCid = cid;
    if (cid < 0) return 0;
    if (cid == 0x40) return F.offlineApproved;
    if (cid == 0x00) {
        set_status(env, thiz, F.declined);
        return 0;
    }
    return cid; /* 0x80: ARQC, go online */
}

/* Runs the issuer scripts of one template tag (71 or 72) found in the issuer data. */
static void run_scripts(JNIEnv *env, jobject thiz, const u8 *p, int n, unsigned which) {
    int i = 0;
    while (i < n && nscripts < 16) {
        unsigned tag;
        int len, constructed;
        int h = tlv_header(p + i, n - i, &tag, &len, &constructed);
        if (h < 0) return;
        if (tag == which) {
            const u8 *s = p + i + h;
            u8 result = 0x20, id[4] = {0};
            int idLen, j = 0, seq = 0;
            const u8 *sid = tlv_find(s, len, 0x9f18, &idLen);
            if (sid != NULL && idLen == 4) memcpy(id, sid, 4);
            while (j < len) {
                unsigned t;
                int l, c;
                int hh = tlv_header(s + j, len - j, &t, &l, &c);
                if (hh < 0) break;
                if (t == 0x86 && l >= 4) {
                    u8 r[256];
                    seq++;
                    int lc = l > 5 ? s[j + hh + 4] : 0;
                    int rn = exchange(env, thiz, s + j + hh, s + j + hh + 5, lc <= l - 5 ? lc : 0, r, sizeof r);
                    if (rn < 0) return;
                    int st = sw(r, rn);
                    if (st != 0x9000 && (st & 0xff00) != 0x6200 && (st & 0xff00) != 0x6300) {
                        result = (u8) (0x10 | (seq < 15 ? seq : 15));
                        break;
                    }
                }
                j += hh + l;
            }
            char hex[11];
            u8 out[5] = {result, id[0], id[1], id[2], id[3]};
            to_hex(out, 5, hex);
            strcat(scriptResults, hex);
            nscripts++;
            if (result != 0x20) tvr_set(4, which == 0x71 ? 0x20 : 0x10); /* script failed before/after final AC */
        }
        i += h + len;
    }
}

JNIEXPORT void JNICALL Java_com_symevan_emv_EMVHandler_onlineDataProcess(JNIEnv *env, jobject thiz, jstring onlineData, jint analyseResult, jint onlineStatus) {
    u8 issuer[512];
    load_flags(env);
    set_status(env, thiz, F.ok);
    if (firstCid != 0x80) return; /* nothing pending: the card already decided offline */
    int n = jhex(env, onlineData, issuer, sizeof issuer);
    if (n < 0) n = 0;
    for (int i = 0; i < n;) { /* issuer authentication data and response code, if sent here */
        unsigned tag;
        int len, constructed;
        int h = tlv_header(issuer + i, n - i, &tag, &len, &constructed);
        if (h < 0) break;
        if (tag == 0x91 || tag == 0x8a) tlv_set(tag, issuer + i + h, len);
        i += h + len;
    }
    run_scripts(env, thiz, issuer, n, 0x71);
    if (get_status(env, thiz) != F.ok) return;
    if (tlv_get(0x8a) == NULL) {
        const char *code = onlineStatus == F.onlineApproved ? "3030" : onlineStatus == F.onlineDeclined ? "3035" : "5a33";
        tlv_set_hex(0x8a, code);
    }
    int cid = generate_ac(env, thiz, onlineStatus == F.onlineApproved ? 0x40 : 0x00, 0x8d);
    if (cid < 0) return;
    run_scripts(env, thiz, issuer, n, 0x72); /* their outcome only shows in the TVR and script results */
    set_status(env, thiz, cid == 0x40 ? F.ok : F.declined);
}

JNIEXPORT jstring JNICALL Java_com_symevan_emv_EMVHandler_getScriptResult(JNIEnv *env, jobject thiz) {
    return nscripts > 0 ? (*env)->NewStringUTF(env, scriptResults) : NULL;
}

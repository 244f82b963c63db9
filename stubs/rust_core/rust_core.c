/*
 * Stand-in for the CyvaVio Rust core, librust_core.so: the app's own native library, which cannot be had here.
 * It exports the uniffi 0.28 C ABI that src/main/java/uniffi/rust_core binds (contract version 26 and the
 * checksums the bindings check at load) and does the plain work behind each call:
 *  - alerts: a sealed box standing in for the core's alert sealer. X25519 (RFC 7748) key agreement with an
 *    ephemeral key, key = SHA-256(shared || ephemeral public || receiver public), ChaCha20-Poly1305 (RFC 8439)
 *    with a zero nonce (each key seals once). sealed = ephemeral public (32) || ciphertext || tag (16).
 *    The JDK's X25519 and ChaCha20-Poly1305 seal to it.
 *  - runner: the registration is the file <home>/runner; serve blocks until stop or leave; tiers are read from the
 *    registration. It fetches no jobs from a hub, so running (the jobs it runs) lists none.
 *  - backdrop: a scene of marks (repositories, their events, dust) and links pulled by springs towards their
 *    places, drifting while it has energy, drawn towards a pressed pointer, and settling when left alone.
 *  - oxygen_greeting greets the name.
 * Built by the Maven build with the machine's gcc into target/native, the tests' jna.library.path.
 */
#include <errno.h>
#include <math.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/random.h>

#define API __attribute__((visibility("default")))

typedef struct { int64_t capacity, len; uint8_t *data; } RustBuffer;
typedef struct { int8_t code; RustBuffer error_buf; } RustCallStatus;
typedef struct { int32_t len; const uint8_t *data; } ForeignBytes;

/* ---------------------------------------------------------------- buffers, wire format (big-endian) */

static RustBuffer buf_new(size_t n) { RustBuffer b = {(int64_t)n, (int64_t)n, calloc(n ? n : 1, 1)}; return b; }

API RustBuffer ffi_rust_core_rustbuffer_alloc(uint64_t size, RustCallStatus *st) { (void)st; return buf_new(size); }
API void ffi_rust_core_rustbuffer_free(RustBuffer b, RustCallStatus *st) { (void)st; free(b.data); }
API RustBuffer ffi_rust_core_rustbuffer_from_bytes(ForeignBytes f, RustCallStatus *st) {
    (void)st;
    RustBuffer b = buf_new(f.len);
    memcpy(b.data, f.data, f.len);
    return b;
}
API RustBuffer ffi_rust_core_rustbuffer_reserve(RustBuffer b, uint64_t more, RustCallStatus *st) {
    (void)st;
    if ((uint64_t)(b.capacity - b.len) < more) b.data = realloc(b.data, b.capacity = b.len + more);
    return b;
}

typedef struct { uint8_t *p; size_t n, cap; } Out;
static void put(Out *o, const void *s, size_t n) {
    if (o->n + n > o->cap) o->p = realloc(o->p, o->cap = (o->n + n) * 2 + 16);
    memcpy(o->p + o->n, s, n);
    o->n += n;
}
static void put_u8(Out *o, uint8_t v) { put(o, &v, 1); }
static void put_u32(Out *o, uint32_t v) { uint8_t b[4] = {v >> 24, v >> 16, v >> 8, v}; put(o, b, 4); }
static void put_f32(Out *o, float f) { uint32_t v; memcpy(&v, &f, 4); put_u32(o, v); }
static void put_bytes(Out *o, const void *s, size_t n) { put_u32(o, n); put(o, s, n); }
static void put_le(Out *o, float f) { uint32_t v; memcpy(&v, &f, 4); uint8_t b[4] = {v, v >> 8, v >> 16, v >> 24}; put(o, b, 4); }
static RustBuffer out_buf(Out *o) { RustBuffer b = {o->cap, o->n, o->p ? o->p : calloc(1, 1)}; return b; }

typedef struct { const uint8_t *p; size_t n, at; } In;
static const uint8_t *take(In *i, size_t n) {
    if (i->n - i->at < n) { i->at = i->n; return NULL; }
    i->at += n;
    return i->p + i->at - n;
}
static uint32_t get_u32(In *i) { const uint8_t *b = take(i, 4); return b ? (uint32_t)b[0] << 24 | b[1] << 16 | b[2] << 8 | b[3] : 0; }
static float get_f32(In *i) { uint32_t v = get_u32(i); float f; memcpy(&f, &v, 4); return f; }
/* A ByteArray: i32 length, then the bytes. */
static const uint8_t *get_bytes(In *i, size_t *n) { *n = get_u32(i); const uint8_t *p = take(i, *n); if (!p) *n = 0; return p; }

/* A top-level String argument: the buffer's raw UTF-8, copied to a C string; the argument buffer is freed. */
static char *str_of(RustBuffer b) {
    char *s = malloc(b.len + 1);
    memcpy(s, b.data, b.len);
    s[b.len] = 0;
    free(b.data);
    return s;
}
static RustBuffer raw_str(const char *s) { RustBuffer b = buf_new(strlen(s)); memcpy(b.data, s, b.len); return b; }

/* Fails the call: code 1 raises RunnerException.Failed(msg), code 2 an InternalException(msg). */
static void fail(RustCallStatus *st, int8_t code, const char *msg) {
    Out o = {0};
    if (code == 1) { put_u32(&o, 1); put_bytes(&o, msg, strlen(msg)); }
    else put(&o, msg, strlen(msg));
    st->code = code;
    st->error_buf = out_buf(&o);
}

API uint32_t ffi_rust_core_uniffi_contract_version(void) { return 26; }
#define CHECKSUM(name, v) API int16_t uniffi_rust_core_checksum_##name(void) { return v; }
CHECKSUM(func_alert_new_secret, 24377)
CHECKSUM(func_alert_open, 4178)
CHECKSUM(func_alert_public_key, -3797)
CHECKSUM(func_oxygen_greeting, 8799)
CHECKSUM(func_runner_is_registered, 26807)
CHECKSUM(func_runner_leave, -31391)
CHECKSUM(func_runner_register, 19535)
CHECKSUM(func_runner_running, -27989)
CHECKSUM(func_runner_serve, -6108)
CHECKSUM(func_runner_stop, -5489)
CHECKSUM(func_runner_tiers, 17617)
CHECKSUM(method_backdrop_colours, 244)
CHECKSUM(method_backdrop_frame, -7474)
CHECKSUM(method_backdrop_label, -10545)
CHECKSUM(method_backdrop_point, 21825)
CHECKSUM(method_backdrop_resize, 323)
CHECKSUM(method_backdrop_step, 12978)
CHECKSUM(constructor_backdrop_adrift, -5010)
CHECKSUM(constructor_backdrop_mark, 27260)
CHECKSUM(constructor_backdrop_sky, -18946)

/* ---------------------------------------------------------------- SHA-256 (FIPS 180-4) */

#define ROR(x, n) ((x) >> (n) | (x) << (32 - (n)))
static const uint32_t K256[64] = {
    0x428a2f98, 0x71374491, 0xb5c0fbcf, 0xe9b5dba5, 0x3956c25b, 0x59f111f1, 0x923f82a4, 0xab1c5ed5,
    0xd807aa98, 0x12835b01, 0x243185be, 0x550c7dc3, 0x72be5d74, 0x80deb1fe, 0x9bdc06a7, 0xc19bf174,
    0xe49b69c1, 0xefbe4786, 0x0fc19dc6, 0x240ca1cc, 0x2de92c6f, 0x4a7484aa, 0x5cb0a9dc, 0x76f988da,
    0x983e5152, 0xa831c66d, 0xb00327c8, 0xbf597fc7, 0xc6e00bf3, 0xd5a79147, 0x06ca6351, 0x14292967,
    0x27b70a85, 0x2e1b2138, 0x4d2c6dfc, 0x53380d13, 0x650a7354, 0x766a0abb, 0x81c2c92e, 0x92722c85,
    0xa2bfe8a1, 0xa81a664b, 0xc24b8b70, 0xc76c51a3, 0xd192e819, 0xd6990624, 0xf40e3585, 0x106aa070,
    0x19a4c116, 0x1e376c08, 0x2748774c, 0x34b0bcb5, 0x391c0cb3, 0x4ed8aa4a, 0x5b9cca4f, 0x682e6ff3,
    0x748f82ee, 0x78a5636f, 0x84c87814, 0x8cc70208, 0x90befffa, 0xa4506ceb, 0xbef9a3f7, 0xc67178f2};

static void sha256(const uint8_t *m, size_t n, uint8_t out[32]) {
    uint32_t h[8] = {0x6a09e667, 0xbb67ae85, 0x3c6ef372, 0xa54ff53a, 0x510e527f, 0x9b05688c, 0x1f83d9ab, 0x5be0cd19};
    size_t total = (n + 9 + 63) / 64 * 64;
    uint8_t *b = calloc(total, 1);
    memcpy(b, m, n);
    b[n] = 0x80;
    for (int i = 0; i < 8; i++) b[total - 1 - i] = (uint64_t)n * 8 >> 8 * i;
    for (size_t o = 0; o < total; o += 64) {
        uint32_t w[64], a[8];
        for (int i = 0; i < 16; i++) w[i] = (uint32_t)b[o + 4 * i] << 24 | b[o + 4 * i + 1] << 16 | b[o + 4 * i + 2] << 8 | b[o + 4 * i + 3];
        for (int i = 16; i < 64; i++)
            w[i] = w[i - 16] + w[i - 7] + (ROR(w[i - 15], 7) ^ ROR(w[i - 15], 18) ^ w[i - 15] >> 3)
                 + (ROR(w[i - 2], 17) ^ ROR(w[i - 2], 19) ^ w[i - 2] >> 10);
        memcpy(a, h, 32);
        for (int i = 0; i < 64; i++) {
            uint32_t t1 = a[7] + (ROR(a[4], 6) ^ ROR(a[4], 11) ^ ROR(a[4], 25)) + ((a[4] & a[5]) ^ (~a[4] & a[6])) + K256[i] + w[i];
            uint32_t t2 = (ROR(a[0], 2) ^ ROR(a[0], 13) ^ ROR(a[0], 22)) + ((a[0] & a[1]) ^ (a[0] & a[2]) ^ (a[1] & a[2]));
            memmove(a + 1, a, 28);
            a[4] += t1;
            a[0] = t1 + t2;
        }
        for (int i = 0; i < 8; i++) h[i] += a[i];
    }
    free(b);
    for (int i = 0; i < 32; i++) out[i] = h[i / 4] >> (24 - 8 * (i % 4));
}

/* ---------------------------------------------------------------- X25519 (after TweetNaCl) */

typedef int64_t gf[16];
static void car(gf o) {
    for (int i = 0; i < 16; i++) {
        o[i] += 1LL << 16;
        int64_t c = o[i] >> 16;
        o[(i + 1) * (i < 15)] += c - 1 + 37 * (c - 1) * (i == 15);
        o[i] -= c * 65536;
    }
}
static void sel(gf p, gf q, int b) {
    int64_t c = ~(b - 1);
    for (int i = 0; i < 16; i++) { int64_t t = c & (p[i] ^ q[i]); p[i] ^= t; q[i] ^= t; }
}
static void A(gf o, const gf a, const gf b) { for (int i = 0; i < 16; i++) o[i] = a[i] + b[i]; }
static void Z(gf o, const gf a, const gf b) { for (int i = 0; i < 16; i++) o[i] = a[i] - b[i]; }
static void M(gf o, const gf a, const gf b) {
    int64_t t[31] = {0};
    for (int i = 0; i < 16; i++) for (int j = 0; j < 16; j++) t[i + j] += a[i] * b[j];
    for (int i = 0; i < 15; i++) t[i] += 38 * t[i + 16];
    for (int i = 0; i < 16; i++) o[i] = t[i];
    car(o);
    car(o);
}
static void x25519(uint8_t q[32], const uint8_t n[32], const uint8_t p[32]) {
    static const gf k121665 = {0xDB41, 1};
    uint8_t z[32];
    gf x, a = {1}, b, c = {0}, d = {1}, e, f;
    memcpy(z, n, 32);
    z[31] = (z[31] & 127) | 64;
    z[0] &= 248;
    for (int i = 0; i < 16; i++) x[i] = b[i] = p[2 * i] + ((int64_t)p[2 * i + 1] << 8);
    x[15] = b[15] &= 0x7fff;
    for (int i = 254; i >= 0; --i) {
        int r = (z[i >> 3] >> (i & 7)) & 1;
        sel(a, b, r); sel(c, d, r);
        A(e, a, c); Z(a, a, c); A(c, b, d); Z(b, b, d); M(d, e, e); M(f, a, a); M(a, c, a); M(c, b, e);
        A(e, a, c); Z(a, a, c); M(b, a, a); Z(c, d, f); M(a, c, k121665); A(a, a, d); M(c, c, a); M(a, d, f);
        M(d, b, x); M(b, e, e);
        sel(a, b, r); sel(c, d, r);
    }
    /* a / c: c^(p-2) */
    gf inv;
    memcpy(inv, c, sizeof inv);
    for (int i = 253; i >= 0; i--) { M(inv, inv, inv); if (i != 2 && i != 4) M(inv, inv, c); }
    M(a, a, inv);
    gf t, m;
    memcpy(t, a, sizeof t);
    car(t); car(t); car(t);
    for (int j = 0; j < 2; j++) {
        m[0] = t[0] - 0xffed;
        for (int i = 1; i < 15; i++) { m[i] = t[i] - 0xffff - ((m[i - 1] >> 16) & 1); m[i - 1] &= 0xffff; }
        m[15] = t[15] - 0x7fff - ((m[14] >> 16) & 1);
        int carry = (m[15] >> 16) & 1;
        m[14] &= 0xffff;
        sel(t, m, 1 - carry);
    }
    for (int i = 0; i < 16; i++) { q[2 * i] = t[i] & 0xff; q[2 * i + 1] = t[i] >> 8; }
}

/* ---------------------------------------------------------------- ChaCha20-Poly1305 (RFC 8439), opening only */

#define ROL(x, n) ((x) << (n) | (x) >> (32 - (n)))
#define QR(a, b, c, d) (a += b, d = ROL(d ^ a, 16), c += d, b = ROL(b ^ c, 12), a += b, d = ROL(d ^ a, 8), c += d, b = ROL(b ^ c, 7))
static uint32_t le32(const uint8_t *p) { return p[0] | p[1] << 8 | p[2] << 16 | (uint32_t)p[3] << 24; }

/* One 64-byte ChaCha20 block for key, counter and a zero nonce. */
static void chacha(uint8_t out[64], const uint8_t key[32], uint32_t counter) {
    uint32_t s[16] = {0x61707865, 0x3320646e, 0x79622d32, 0x6b206574}, x[16];
    for (int i = 0; i < 8; i++) s[4 + i] = le32(key + 4 * i);
    s[12] = counter;
    memcpy(x, s, sizeof x);
    for (int i = 0; i < 10; i++) {
        QR(x[0], x[4], x[8], x[12]); QR(x[1], x[5], x[9], x[13]); QR(x[2], x[6], x[10], x[14]); QR(x[3], x[7], x[11], x[15]);
        QR(x[0], x[5], x[10], x[15]); QR(x[1], x[6], x[11], x[12]); QR(x[2], x[7], x[8], x[13]); QR(x[3], x[4], x[9], x[14]);
    }
    for (int i = 0; i < 16; i++) { uint32_t v = x[i] + s[i]; out[4 * i] = v; out[4 * i + 1] = v >> 8; out[4 * i + 2] = v >> 16; out[4 * i + 3] = v >> 24; }
}

/* Poly1305 over m (a multiple of 16 bytes long) with one-time key k (after TweetNaCl). */
static void add1305(uint32_t *h, const uint32_t *c) {
    uint32_t u = 0;
    for (int j = 0; j < 17; j++) { u += h[j] + c[j]; h[j] = u & 255; u >>= 8; }
}
static void poly1305(uint8_t out[16], const uint8_t *m, size_t n, const uint8_t k[32]) {
    static const uint32_t minusp[17] = {5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 252};
    uint32_t x[17], r[17] = {0}, h[17] = {0}, c[17], g[17];
    for (int j = 0; j < 16; j++) r[j] = k[j];
    r[3] &= 15; r[4] &= 252; r[7] &= 15; r[8] &= 252; r[11] &= 15; r[12] &= 252; r[15] &= 15;
    for (; n >= 16; m += 16, n -= 16) {
        for (int j = 0; j < 16; j++) c[j] = m[j];
        c[16] = 1;
        add1305(h, c);
        for (int i = 0; i < 17; i++) {
            x[i] = 0;
            for (int j = 0; j < 17; j++) x[i] += h[j] * (j <= i ? r[i - j] : 320 * r[i + 17 - j]);
        }
        memcpy(h, x, sizeof h);
        uint32_t u = 0;
        for (int j = 0; j < 16; j++) { u += h[j]; h[j] = u & 255; u >>= 8; }
        u += h[16]; h[16] = u & 3;
        u = 5 * (u >> 2);
        for (int j = 0; j < 16; j++) { u += h[j]; h[j] = u & 255; u >>= 8; }
        h[16] += u;
    }
    memcpy(g, h, sizeof g);
    add1305(h, minusp);
    uint32_t s = -(h[16] >> 7);
    for (int j = 0; j < 17; j++) h[j] ^= s & (g[j] ^ h[j]);
    for (int j = 0; j < 16; j++) c[j] = k[j + 16];
    c[16] = 0;
    add1305(h, c);
    for (int j = 0; j < 16; j++) out[j] = h[j];
}

/* ---------------------------------------------------------------- alerts */

static const uint8_t BASE[32] = {9};

API RustBuffer uniffi_rust_core_fn_func_alert_new_secret(RustCallStatus *st) {
    uint8_t k[32];
    if (getrandom(k, 32, 0) != 32) { fail(st, 2, "no randomness"); return buf_new(0); }
    Out o = {0};
    put_bytes(&o, k, 32);
    return out_buf(&o);
}

API RustBuffer uniffi_rust_core_fn_func_alert_public_key(RustBuffer secret, RustCallStatus *st) {
    In i = {secret.data, secret.len, 0};
    size_t n;
    const uint8_t *k = get_bytes(&i, &n);
    Out o = {0};
    if (n != 32) fail(st, 2, "a secret is 32 bytes");
    else { uint8_t pub[32]; x25519(pub, k, BASE); put_bytes(&o, pub, 32); }
    free(secret.data);
    return out_buf(&o);
}

API RustBuffer uniffi_rust_core_fn_func_alert_open(RustBuffer secret, RustBuffer sealed, RustCallStatus *st) {
    (void)st;
    In i = {secret.data, secret.len, 0}, j = {sealed.data, sealed.len, 0};
    size_t n, sn;
    const uint8_t *k = get_bytes(&i, &n), *s = get_bytes(&j, &sn);
    Out o = {0};
    uint8_t ok = 0;
    if (n == 32 && sn >= 48) {
        uint8_t kdf[96], key[32], block[64], tag[16];
        size_t len = sn - 48, padded = (len + 15) / 16 * 16;
        x25519(kdf, k, s);
        memcpy(kdf + 32, s, 32);
        x25519(kdf + 64, k, BASE);
        sha256(kdf, 96, key);
        chacha(block, key, 0);
        uint8_t *mac = calloc(padded + 16, 1);
        memcpy(mac, s + 32, len);
        for (int b = 0; b < 8; b++) mac[padded + 8 + b] = (uint64_t)len >> 8 * b;
        poly1305(tag, mac, padded + 16, block);
        int diff = 0;
        for (int b = 0; b < 16; b++) diff |= tag[b] ^ s[32 + len + b];
        if (!diff) {
            put_u8(&o, ok = 1);
            put_u32(&o, len);
            for (size_t at = 0; at < len; at++) {
                if (at % 64 == 0) chacha(block, key, 1 + at / 64);
                put_u8(&o, s[32 + at] ^ block[at % 64]);
            }
        }
        free(mac);
    }
    if (!ok) put_u8(&o, 0);
    free(secret.data);
    free(sealed.data);
    return out_buf(&o);
}

API RustBuffer uniffi_rust_core_fn_func_oxygen_greeting(RustBuffer name, RustCallStatus *st) {
    (void)st;
    char *who = str_of(name), *s = malloc(strlen(who) + 40);
    sprintf(s, "Hello, %s, from the native core", who);
    RustBuffer b = raw_str(s);
    free(who);
    free(s);
    return b;
}

/* ---------------------------------------------------------------- runner */

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t cv = PTHREAD_COND_INITIALIZER;
static unsigned long stops;      /* bumped by stop and leave; a serve returns once it changes */

/* A value from the registration file <home>/runner, or NULL when there is none. */
static char *field(const char *home, const char *key) {
    char path[4096], line[4096], *v = NULL;
    snprintf(path, sizeof path, "%s/runner", home);
    FILE *f = fopen(path, "r");
    if (!f) return NULL;
    size_t k = strlen(key);
    while (!v && fgets(line, sizeof line, f))
        if (!strncmp(line, key, k) && line[k] == '=') { line[strcspn(line, "\n")] = 0; v = strdup(line + k + 1); }
    fclose(f);
    return v;
}

static RustBuffer strings(char **s, int n) {
    Out o = {0};
    int count = 0;
    for (int i = 0; i < n; i++) count += s[i] != NULL;
    put_u32(&o, count);
    for (int i = 0; i < n; i++) if (s[i]) put_bytes(&o, s[i], strlen(s[i]));
    return out_buf(&o);
}

API RustBuffer uniffi_rust_core_fn_func_runner_register(RustBuffer home_b, RustBuffer hub_b, RustBuffer token_b,
                                                        RustBuffer name_b, RustCallStatus *st) {
    char *home = str_of(home_b), *hub = str_of(hub_b), *token = str_of(token_b), *name = str_of(name_b);
    char path[4096], msg[4200], hex[65];
    RustBuffer r = {0};
    /* The registration's commitment: SHA-256 over the hub, the runner's name and its token. */
    size_t n = strlen(hub) + strlen(name) + strlen(token) + 2;
    char *all = malloc(n + 1);
    uint8_t d[32];
    sprintf(all, "%s\n%s\n%s", hub, name, token);
    sha256((uint8_t *)all, n, d);
    for (int i = 0; i < 32; i++) sprintf(hex + 2 * i, "%02x", d[i]);
    snprintf(path, sizeof path, "%s/runner", home);
    FILE *f = *token ? fopen(path, "w") : NULL;
    if (!*token) fail(st, 1, "the hub gave no runner token");
    else if (!f) { snprintf(msg, sizeof msg, "cannot keep the registration in %s: %s", home, strerror(errno)); fail(st, 1, msg); }
    else {
        fprintf(f, "hub=%s\nname=%s\ntiers=wasm\ntoken=%s\ncommitment=%s\n", hub, name, token, hex);
        fclose(f);
        r = raw_str(hex);
    }
    free(all); free(home); free(hub); free(token); free(name);
    return r;
}

API int8_t uniffi_rust_core_fn_func_runner_is_registered(RustBuffer home_b, RustCallStatus *st) {
    (void)st;
    char *home = str_of(home_b), *c = field(home, "commitment");
    int8_t yes = c != NULL;
    free(home);
    free(c);
    return yes;
}

API void uniffi_rust_core_fn_func_runner_serve(RustBuffer home_b, RustCallStatus *st) {
    char *home = str_of(home_b), *name = field(home, "name");
    free(home);
    if (!name) { fail(st, 1, "this phone is not registered as a runner"); return; }
    free(name);
    pthread_mutex_lock(&mu);
    unsigned long at = stops;
    while (stops == at) pthread_cond_wait(&cv, &mu);
    pthread_mutex_unlock(&mu);
}

API void uniffi_rust_core_fn_func_runner_stop(RustCallStatus *st) {
    (void)st;
    pthread_mutex_lock(&mu);
    stops++;
    pthread_cond_broadcast(&cv);
    pthread_mutex_unlock(&mu);
}

/* Leaving hands the work back at once (there is none in flight here) and ends every serve. */
API void uniffi_rust_core_fn_func_runner_leave(RustBuffer reason, uint64_t notice_secs, RustCallStatus *st) {
    (void)notice_secs;
    free(reason.data);
    uniffi_rust_core_fn_func_runner_stop(st);
}

/* The jobs the runner is running: it takes none here. */
API RustBuffer uniffi_rust_core_fn_func_runner_running(RustCallStatus *st) {
    (void)st;
    return strings(NULL, 0);
}

API RustBuffer uniffi_rust_core_fn_func_runner_tiers(RustBuffer home_b, RustCallStatus *st) {
    (void)st;
    char *home = str_of(home_b), *tiers = field(home, "tiers"), *list[16] = {0}, *at;
    int n = 0;
    for (char *t = tiers ? strtok_r(tiers, ",", &at) : NULL; t && n < 16; t = strtok_r(NULL, ",", &at)) list[n++] = t;
    RustBuffer b = strings(list, n);
    free(tiers);
    free(home);
    return b;
}

/* ---------------------------------------------------------------- backdrop */

enum { FAR, NEAR, LINE, OK, WARN, BAD };     /* the six colours, in the order colours() gives them */
enum { CIRCLE, LOZENGE, HOLLOW, STAR, TARGET };

typedef struct {
    float ux, uy;          /* place as a fraction of the size, or */
    int anchor;            /* the mark it sits beside (-1: none), at offset ox, oy dp */
    float ox, oy, x, y, vx, vy, r, phase, alpha;
    int shape, colour;
} Mark;

typedef struct {
    int refs, still, n, named, down, label;
    float w, h, t, energy, px, py;
    float rgba[24];
    Mark *m;
    char **names;           /* the first `named` marks are the repositories */
} Scene;

static float hash01(uint32_t v) {
    v ^= v >> 16; v *= 0x7feb352d; v ^= v >> 15; v *= 0x846ca68b; v ^= v >> 16;
    return (v & 0xffffff) / 16777216.0f;
}

static void home_of(Scene *s, int i, float *x, float *y) {
    Mark *k = &s->m[i];
    if (k->anchor >= 0) { home_of(s, k->anchor, x, y); *x += k->ox; *y += k->oy; }
    else { *x = k->ux * s->w; *y = k->uy * s->h; }
}

static Mark *add(Scene *s, float ux, float uy, float r, int shape, int colour) {
    Mark *k = &s->m[s->n++];
    memset(k, 0, sizeof *k);
    k->ux = ux; k->uy = uy; k->r = r; k->shape = shape; k->colour = colour; k->anchor = -1;
    k->alpha = 1; k->phase = 6.2831853f * hash01(s->n * 7919u);
    return k;
}

/* Places the marks: at their homes when still, else gathered near the middle, to spread out as the scene runs. */
static void place(Scene *s) {
    for (int i = 0; i < s->n; i++) {
        float hx, hy;
        home_of(s, i, &hx, &hy);
        float f = s->still ? 1 : 0.15f;
        s->m[i].x = s->w / 2 + (hx - s->w / 2) * f;
        s->m[i].y = s->h / 2 + (hy - s->h / 2) * f;
        s->m[i].vx = s->m[i].vy = 0;
    }
}

static Scene *scene_new(int marks, int still, float w, float h) {
    static const float defaults[24] = {0, .88f, .94f, .12f, 0, .94f, 1, .85f, 0, .94f, 1, .35f,
                                       .3f, .8f, .4f, 1, .95f, .7f, .2f, 1, .9f, .3f, .3f, 1};
    Scene *s = calloc(1, sizeof *s);
    s->refs = 1; s->still = still; s->w = w; s->h = h; s->label = -1;
    s->energy = still ? 0 : 1;
    memcpy(s->rgba, defaults, sizeof defaults);
    s->m = calloc(marks, sizeof(Mark));
    return s;
}

static void dust(Scene *s, int count) {
    for (int i = 0; i < count; i++)
        add(s, hash01(i * 2 + 1), hash01(i * 2 + 2), 0.8f + hash01(i + 99) * 0.9f, CIRCLE, i % 6 ? FAR : LINE);
}

static void unref(Scene *s) {
    if (__atomic_sub_fetch(&s->refs, 1, __ATOMIC_ACQ_REL)) return;
    for (int i = 0; i < s->named; i++) free(s->names[i]);
    free(s->names);
    free(s->m);
    free(s);
}

API void *uniffi_rust_core_fn_clone_backdrop(void *p, RustCallStatus *st) {
    (void)st;
    __atomic_add_fetch(&((Scene *)p)->refs, 1, __ATOMIC_ACQ_REL);
    return p;
}
API void uniffi_rust_core_fn_free_backdrop(void *p, RustCallStatus *st) { (void)st; unref(p); }

/* Drifting dust, no repositories. */
API void *uniffi_rust_core_fn_constructor_backdrop_adrift(int8_t still, RustCallStatus *st) {
    (void)st;
    Scene *s = scene_new(40, still, 0, 0);
    dust(s, 40);
    return s;
}

/* One target mark in the middle. */
API void *uniffi_rust_core_fn_constructor_backdrop_mark(int8_t still, RustCallStatus *st) {
    (void)st;
    Scene *s = scene_new(1, still, 0, 0);
    add(s, 0.5f, 0.5f, 12, TARGET, NEAR);
    return s;
}

/* One star per repository, one mark per event beside its repository (older ones further out), and dust. */
API void *uniffi_rust_core_fn_constructor_backdrop_sky(RustBuffer repos, RustBuffer events, float w, float h,
                                                       int8_t still, RustCallStatus *st) {
    (void)st;
    static const int kind_colour[5] = {NEAR, OK, WARN, BAD, NEAR};
    In r = {repos.data, repos.len, 0}, e = {events.data, events.len, 0};
    uint32_t nr = get_u32(&r), ne = get_u32(&e);
    if (nr > r.n / 4) nr = r.n / 4;      /* no more than the buffers can hold */
    if (ne > e.n / 16) ne = e.n / 16;
    Scene *s = scene_new(nr + ne + 24, still, w, h);
    s->names = calloc(nr ? nr : 1, sizeof(char *));
    float *weight = calloc(nr ? nr : 1, sizeof(float));
    int *count = calloc(nr ? nr : 1, sizeof(int));
    for (uint32_t i = 0; i < nr; i++) {
        size_t n;
        const uint8_t *p = get_bytes(&r, &n);
        char *name = s->names[s->named++] = calloc(n + 1, 1);
        if (p) memcpy(name, p, n);
        uint32_t hv = 2166136261u;
        for (size_t c = 0; c < n; c++) hv = (hv ^ name[c]) * 16777619u;
        add(s, (i + 0.5f + 0.4f * (hash01(hv) - 0.5f)) / nr, 0.28f + 0.44f * hash01(hv + 1), 2.5f, STAR, NEAR);
    }
    for (uint32_t i = 0; i < ne; i++) {
        uint32_t repo = get_u32(&e), kind = get_u32(&e);
        float age = get_f32(&e);
        uint32_t wt = get_u32(&e);
        if (repo >= nr || kind > 4) continue;
        Mark *k = add(s, 0, 0, 1.2f + fminf(2, logf(1 + wt) * 0.5f), kind, kind_colour[kind]);
        float a = count[repo]++ * 2.39996f + 6.2831853f * hash01(repo + 17), d = fminf(40, 10 + 5 * sqrtf(fmaxf(age, 0)));
        k->anchor = repo; k->ox = d * cosf(a); k->oy = 0.6f * d * sinf(a);
        k->alpha = 0.35f + 0.65f * expf(-fmaxf(age, 0) / 14);
        weight[repo] += wt;
    }
    for (uint32_t i = 0; i < nr; i++) s->m[i].r = 2.5f + fminf(3.5f, logf(1 + weight[i]) / 2);
    dust(s, 24);
    place(s);
    free(weight);
    free(count);
    free(repos.data);
    free(events.data);
    return s;
}

API void uniffi_rust_core_fn_method_backdrop_colours(void *p, RustBuffer rgba, RustCallStatus *st) {
    (void)st;
    Scene *s = p;
    In i = {rgba.data, rgba.len, 0};
    uint32_t n = get_u32(&i);
    for (uint32_t c = 0; c < n && c < 24; c++) s->rgba[c] = get_f32(&i);
    free(rgba.data);
    unref(s);
}

API void uniffi_rust_core_fn_method_backdrop_resize(void *p, float w, float h, RustCallStatus *st) {
    (void)st;
    Scene *s = p;
    float ow = s->w, oh = s->h;
    s->w = w; s->h = h;
    if (ow <= 0 || oh <= 0) place(s);
    else for (int i = 0; i < s->n; i++) { s->m[i].x *= w / ow; s->m[i].y *= h / oh; }
    unref(s);
}

/* A pressed pointer wakes the scene (unless still), draws nearby marks to it and names the repository under it. */
API void uniffi_rust_core_fn_method_backdrop_point(void *p, float x, float y, int8_t down, RustCallStatus *st) {
    (void)st;
    Scene *s = p;
    s->px = x; s->py = y; s->down = down; s->label = -1;
    if (down && !s->still) s->energy = 1;
    float best = 28 * 28;
    for (int i = 0; down && i < s->named; i++) {
        float dx = s->m[i].x - x, dy = s->m[i].y - y;
        if (dx * dx + dy * dy < best) { best = dx * dx + dy * dy; s->label = i; }
    }
    unref(s);
}

/* Springs pull each mark to its home, which orbits while the scene has energy; energy fades when left alone.
 * True while anything still moves. */
API int8_t uniffi_rust_core_fn_method_backdrop_step(void *p, float dt, RustCallStatus *st) {
    (void)st;
    Scene *s = p;
    dt = fminf(fmaxf(dt, 0), 0.1f);
    s->t += dt;
    if (!s->down) s->energy *= expf(-dt / 3);
    int moving = s->down || s->energy > 0.02f;
    for (int i = 0; i < s->n; i++) {
        Mark *k = &s->m[i];
        float hx, hy;
        home_of(s, i, &hx, &hy);
        float tx = hx + s->energy * 8 * cosf(0.6f * s->t + k->phase), ty = hy + s->energy * 5 * sinf(0.45f * s->t + 1.3f * k->phase);
        float ax = 12 * (tx - k->x) - 4.8f * k->vx, ay = 12 * (ty - k->y) - 4.8f * k->vy;
        float dx = s->px - k->x, dy = s->py - k->y, pull = 10 * (1 - sqrtf(dx * dx + dy * dy) / 80);
        if (s->down && !s->still && pull > 0) { ax += pull * dx; ay += pull * dy; }
        k->vx += ax * dt; k->vy += ay * dt;
        k->x += k->vx * dt; k->y += k->vy * dt;
        if (fabsf(k->vx) + fabsf(k->vy) > 0.5f || fabsf(k->x - hx) + fabsf(k->y - hy) > 0.3f) moving = 1;
    }
    if (!moving) {     /* settled: rest exactly at home */
        s->energy = 0;
        for (int i = 0; i < s->n; i++) { home_of(s, i, &s->m[i].x, &s->m[i].y); s->m[i].vx = s->m[i].vy = 0; }
    }
    unref(s);
    return moving;
}

static void colour(Out *o, Scene *s, int c, float alpha) {
    float a = s->rgba[4 * c + 3] * alpha;
    put_le(o, s->rgba[4 * c] * a); put_le(o, s->rgba[4 * c + 1] * a); put_le(o, s->rgba[4 * c + 2] * a); put_le(o, a);
}
static void join(Out *o, Scene *s, Mark *a, float fa, Mark *b, float fb) {
    put_le(o, a->x); put_le(o, a->y); colour(o, s, LINE, fa);
    put_le(o, b->x); put_le(o, b->y); colour(o, s, LINE, fb);
}

/* BackdropFrame{marks, links}: 8 little-endian floats a mark, 12 a link, colours premultiplied. */
API RustBuffer uniffi_rust_core_fn_method_backdrop_frame(void *p, RustCallStatus *st) {
    (void)st;
    Scene *s = p;
    Out marks = {0}, links = {0}, o = {0};
    for (int i = 0; i < s->n; i++) {
        Mark *k = &s->m[i];
        put_le(&marks, k->x); put_le(&marks, k->y); put_le(&marks, k->r); put_le(&marks, k->shape);
        colour(&marks, s, k->colour, k->alpha);
        if (k->anchor >= 0) join(&links, s, k, 0.5f * k->alpha, &s->m[k->anchor], 1);
        else if (i > 0 && i < s->named) join(&links, s, &s->m[i - 1], 0.6f, k, 0.6f);
    }
    if (!s->named)     /* adrift: link dust that drifts close */
        for (int i = 0; i < s->n; i++)
            for (int j = i + 1; j < s->n; j++) {
                float dx = s->m[i].x - s->m[j].x, dy = s->m[i].y - s->m[j].y, d = sqrtf(dx * dx + dy * dy);
                if (d < 56) join(&links, s, &s->m[i], 1 - d / 56, &s->m[j], 1 - d / 56);
            }
    put_bytes(&o, marks.p, marks.n);
    put_bytes(&o, links.p, links.n);
    free(marks.p);
    free(links.p);
    unref(s);
    return out_buf(&o);
}

/* Option<BackdropLabel{text, x, y}>: the repository under the pressed pointer, at its mark. */
API RustBuffer uniffi_rust_core_fn_method_backdrop_label(void *p, RustCallStatus *st) {
    (void)st;
    Scene *s = p;
    Out o = {0};
    put_u8(&o, s->label >= 0);
    if (s->label >= 0) {
        put_bytes(&o, s->names[s->label], strlen(s->names[s->label]));
        put_f32(&o, s->m[s->label].x);
        put_f32(&o, s->m[s->label].y);
    }
    unref(s);
    return out_buf(&o);
}

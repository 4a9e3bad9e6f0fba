/*
 * sslvpncrypto: the ESP (RFC 4303) codec behind MyIPSec, with OpenSSL.
 *
 * ipsecInit takes the SA string "<a> <b> <c> <SPI> <AuthKey> <EncKey>?=<a> <b> <c> <SPI> <AuthKey> <EncKey>":
 * the first part is the SA the app sends with, the second the one it receives with. SPI is a number,
 * AuthKey (HMAC-SHA1) and EncKey (AES-CBC, 16, 24 or 32 bytes) are hex.
 * A packet is SPI (4) | sequence (4) | IV (16) | AES-CBC(payload | padding | pad length | next header)
 * | first 12 bytes of HMAC-SHA1 over all before it. The 24 bytes before the payload are the ones
 * SSLVPNService keeps free in front of each packet.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/crypto.h>
#include <openssl/evp.h>
#include <openssl/hmac.h>
#include <openssl/rand.h>

#define ESP_HEADER 24
#define ESP_ICV 12
#define NEXT_HEADER_IPV4 4

typedef struct {
    int valid;
    uint32_t spi;
    uint32_t sequence;
    unsigned char auth_key[64];
    int auth_len;
    unsigned char enc_key[32];
    int enc_len;
} sa_t;

static sa_t sa_send;
static sa_t sa_receive;

static int hex_to_bytes(const char *hex, unsigned char *out, int max)
{
    int n = (int) strlen(hex);
    if (n == 0 || n % 2 != 0 || n / 2 > max) {
        return -1;
    }
    for (int i = 0; i < n / 2; i++) {
        unsigned int byte;
        if (sscanf(hex + 2 * i, "%2x", &byte) != 1) {
            return -1;
        }
        out[i] = (unsigned char) byte;
    }
    return n / 2;
}

static int parse_sa(const char *text, sa_t *sa)
{
    unsigned long a, b, c;
    char spi[32], auth[160], enc[80];
    memset(sa, 0, sizeof(*sa));
    if (sscanf(text, "%lu %lu %lu %31s %159s %79s", &a, &b, &c, spi, auth, enc) != 6) {
        return -1;
    }
    sa->spi = (uint32_t) strtoul(spi, NULL, 0);
    sa->auth_len = hex_to_bytes(auth, sa->auth_key, sizeof(sa->auth_key));
    sa->enc_len = hex_to_bytes(enc, sa->enc_key, sizeof(sa->enc_key));
    if (sa->spi == 0 || sa->auth_len <= 0 || (sa->enc_len != 16 && sa->enc_len != 24 && sa->enc_len != 32)) {
        return -1;
    }
    sa->valid = 1;
    return 0;
}

static const EVP_CIPHER *cipher_of(const sa_t *sa)
{
    return sa->enc_len == 16 ? EVP_aes_128_cbc() : sa->enc_len == 24 ? EVP_aes_192_cbc() : EVP_aes_256_cbc();
}

static int aes_cbc(const sa_t *sa, int encrypt, const unsigned char *iv, const unsigned char *in, int len, unsigned char *out)
{
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    int n = 0, ok = ctx != NULL
        && EVP_CipherInit_ex(ctx, cipher_of(sa), NULL, sa->enc_key, iv, encrypt)
        && EVP_CIPHER_CTX_set_padding(ctx, 0)
        && EVP_CipherUpdate(ctx, out, &n, in, len)
        && n == len;
    EVP_CIPHER_CTX_free(ctx);
    return ok ? 0 : -1;
}

static void icv(const sa_t *sa, const unsigned char *data, int len, unsigned char out[EVP_MAX_MD_SIZE])
{
    unsigned int n = 0;
    HMAC(EVP_sha1(), sa->auth_key, sa->auth_len, data, (size_t) len, out, &n);
}

static void put32(unsigned char *p, uint32_t v)
{
    p[0] = (unsigned char) (v >> 24);
    p[1] = (unsigned char) (v >> 16);
    p[2] = (unsigned char) (v >> 8);
    p[3] = (unsigned char) v;
}

static uint32_t get32(const unsigned char *p)
{
    return ((uint32_t) p[0] << 24) | ((uint32_t) p[1] << 16) | ((uint32_t) p[2] << 8) | p[3];
}

JNIEXPORT jint JNICALL Java_com_example_sslvpn_1android_1sdk_MyIPSec_ipsecInit(JNIEnv *env, jobject self, jstring key, jint signature)
{
    const char *chars = (*env)->GetStringUTFChars(env, key, NULL);
    if (chars == NULL) {
        return -1;
    }
    char *text = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, key, chars);
    char *second = strstr(text, "?=");
    int ret = -1;
    if (second != NULL) {
        *second = '\0';
        ret = parse_sa(text, &sa_send) == 0 && parse_sa(second + 2, &sa_receive) == 0 ? 0 : -1;
    }
    free(text);
    if (ret != 0) {
        OPENSSL_cleanse(&sa_send, sizeof(sa_send));
        OPENSSL_cleanse(&sa_receive, sizeof(sa_receive));
    }
    return ret;
}

/* Encodes the packet at buf[offset, offset + length) into dst from index 0; returns the ESP packet's length, 0 on failure. */
JNIEXPORT jint JNICALL Java_com_example_sslvpn_1android_1sdk_MyIPSec_ipsecEncode(JNIEnv *env, jobject self, jbyteArray buf, jbyteArray dst, jint offset, jint length)
{
    int padded = (length + 2 + 15) / 16 * 16;
    int total = ESP_HEADER + padded + ESP_ICV;
    if (!sa_send.valid || length <= 0 || offset < 0 || offset + length > (*env)->GetArrayLength(env, buf)
            || total > (*env)->GetArrayLength(env, dst)) {
        return 0;
    }
    unsigned char *payload = malloc((size_t) padded);
    unsigned char *packet = malloc((size_t) total);
    unsigned char mac[EVP_MAX_MD_SIZE];
    int ret = 0;
    (*env)->GetByteArrayRegion(env, buf, offset, length, (jbyte *) payload);
    for (int i = length; i < padded - 2; i++) {
        payload[i] = (unsigned char) (i - length + 1);
    }
    payload[padded - 2] = (unsigned char) (padded - 2 - length);
    payload[padded - 1] = NEXT_HEADER_IPV4;
    put32(packet, sa_send.spi);
    put32(packet + 4, ++sa_send.sequence);
    if (RAND_bytes(packet + 8, 16) == 1 && aes_cbc(&sa_send, 1, packet + 8, payload, padded, packet + ESP_HEADER) == 0) {
        icv(&sa_send, packet, ESP_HEADER + padded, mac);
        memcpy(packet + ESP_HEADER + padded, mac, ESP_ICV);
        (*env)->SetByteArrayRegion(env, dst, 0, total, (const jbyte *) packet);
        ret = total;
    }
    free(payload);
    free(packet);
    return ret;
}

/* Decodes the ESP packet at buf[0, length) into dst from index offset; returns the inner packet's length, 0 when refused. */
JNIEXPORT jint JNICALL Java_com_example_sslvpn_1android_1sdk_MyIPSec_ipsecDecode(JNIEnv *env, jobject self, jbyteArray buf, jint offset, jbyteArray dst, jint length)
{
    int cipher_len = length - ESP_HEADER - ESP_ICV;
    if (!sa_receive.valid || cipher_len <= 0 || cipher_len % 16 != 0 || length > (*env)->GetArrayLength(env, buf)) {
        return 0;
    }
    unsigned char *packet = malloc((size_t) length);
    unsigned char *payload = malloc((size_t) cipher_len);
    unsigned char mac[EVP_MAX_MD_SIZE];
    int ret = 0;
    (*env)->GetByteArrayRegion(env, buf, 0, length, (jbyte *) packet);
    icv(&sa_receive, packet, length - ESP_ICV, mac);
    if (get32(packet) == sa_receive.spi && CRYPTO_memcmp(mac, packet + length - ESP_ICV, ESP_ICV) == 0
            && aes_cbc(&sa_receive, 0, packet + 8, packet + ESP_HEADER, cipher_len, payload) == 0) {
        int plain_len = cipher_len - 2 - payload[cipher_len - 2];
        if (plain_len > 0 && offset >= 0 && offset + plain_len <= (*env)->GetArrayLength(env, dst)) {
            (*env)->SetByteArrayRegion(env, dst, offset, plain_len, (const jbyte *) payload);
            ret = plain_len;
        }
    }
    free(packet);
    free(payload);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_example_sslvpn_1android_1sdk_MyIPSec_ipsecCleanup(JNIEnv *env, jobject self)
{
    OPENSSL_cleanse(&sa_send, sizeof(sa_send));
    OPENSSL_cleanse(&sa_receive, sizeof(sa_receive));
    return 0;
}

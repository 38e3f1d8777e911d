/*
 * Stand-in for the speaker's codec library libsbxconsole_bluetoothmanager_jni (the vendor's own
 * library is not available): a small replacement written from SbxBluetoothManager's native
 * declarations and callbacks. The encoders build request frames for the speaker, and decode()
 * parses the speaker's replies and calls the static callbacks SbxBluetoothManager declares.
 *
 * Framing (as in the Java protocol packages): 5A id len payload[len]; payload[0] is the
 * sub-command. Multi-byte fields are little-endian; f32 is an IEEE-754 float.
 * These ids are this library's; decode() returns false for every other frame (0x97, 0x9A,
 * 0x9C-0xA1 and their ACKs belong to ProtocolManager).
 *
 *  id    app -> speaker (sub args)          speaker -> app (sub values)            callback
 *  0x90  device
 *        01 request control                 01 granted                             requestControlCallback
 *        02 release control                 ACK
 *        03 general info                    03 id(2) fwCount                       deviceInfoCallback
 *        04 firmware info: cell             04 cell major minor build(2) mcuType   fwInfoCallback
 *        05 firmware string                 05 chars...                            devicefwStringCallback
 *        06 max payload size                06 size                                maxPlsCallback
 *        07 reset factory default           ACK
 *        08 commit settings                 ACK
 *        09 set time: seconds(4)            ACK
 *  0x91  settings
 *        01 get auto-connect                01 state                               btAutoConnectCallback
 *        02 set auto-connect: state         ACK
 *        03 get voice prompt mode           03 mode                                voicePromptCtrlCallback
 *        04 set voice prompt mode: mode     ACK
 *  0x92  battery
 *        01 level                           01 level                               batteryLevelCallback
 *        02 level support                   02 max min step                        batteryLevelSupportCallback
 *        03 status                          03 flags (bit0 low, bit1 charging)     batteryStatusCallback
 *        04 status support                  04 flags (bit0 low, bit1 charging)     batteryStatusSupportCallback
 *  0x93  audio level
 *        01 control info                    01 domain isDb                         audioCtrlCallback
 *        02 range: domain                   02 domain dbMax dbMin dbStep (f32)
 *                                              max(2) min(2) step(2)               audioLvlRangeCallback
 *        03 level: domain                   03 domain db(f32) level(2)             audioLvlCallback
 *        04 set level: domain level(2)      ACK
 *  0x94  hardware buttons, mask(4) with bit 1 << id
 *        01 support                         01 mask(4)                             hwBtnSupportCallback
 *        02 status support                  02 mask(4)                             hwBtnStatusSupportCallback
 *        03 enabled                         03 mask(4)                             hwBtnEnabledCallback
 *        04 state                           04 mask(4)                             hwBtnCallback
 *        05 set: mask(4) state              ACK
 *        (the callbacks' flags are the mask's bits 1 sbx, 4 voice focus, 19 roar, 20 vxx,
 *        18 megaphone, 5 mic mute, 8 master mute)
 *  0x95  voice profiles
 *        01 recording profile info          01 total (index type flags locale params)*
 *                                              flags bit0 default, bit1 real-time switching,
 *                                              bit2 file update, bit3 exposed to the UI
 *                                                      profileInfoRecFirstCallback, profileInfoRestCallback
 *        02 get active recording profile    02 index flags (bit0 modified)         activeProfileRecCallback
 *        03 set active recording: index     ACK
 *        04 get active megaphone profile    04 index flags                         activeProfileMegaCallback
 *        05 set active megaphone: index     ACK
 *        06 recording voice preview: mode   ACK
 *        07 megaphone voice preview: mode   ACK
 *  0x98  file transfer (firmware)
 *        01 file size: size(4)              ACK
 *        02 block: last data...             ACK
 *        03 cancel                          ACK
 *  0x99  effect parameters (no sub-command): count (id type value(f32))*   ACK
 *  0x02  ACK of one of these ids: 5A 02 n cmd status [data]
 *        status 1 pending, data[0] the wait in 10 ms units                 pendingAckCallback
 *        status 2 obsolete                                                 obsoleteAckCallback
 *        else for 0x98: data[0] the file type (0 if none)                  fileAckCallback
 *        else                                                              dataAckCallback
 */
#include <jni.h>
#include <stdarg.h>
#include <stdlib.h>
#include <string.h>

#define JNI(type, name) JNIEXPORT type JNICALL Java_com_fennolor_apps_sbxconsole_SbxBluetoothManager_##name

enum { ACK = 0x02, DEVICE = 0x90, SETTINGS = 0x91, BATTERY = 0x92, AUDIO = 0x93, BUTTONS = 0x94,
       PROFILES = 0x95, FILE_TRANSFER = 0x98, PARAMS = 0x99 };

static int is_own(int id)
{
    return (id >= DEVICE && id <= PROFILES) || id == FILE_TRANSFER || id == PARAMS;
}

static jbyteArray frame(JNIEnv *env, int id, int len, const unsigned char *payload)
{
    unsigned char buf[258];
    jbyteArray out = (*env)->NewByteArray(env, len + 3);
    buf[0] = 0x5A;
    buf[1] = (unsigned char) id;
    buf[2] = (unsigned char) len;
    memcpy(buf + 3, payload, len);
    if ( out != NULL ) {
        (*env)->SetByteArrayRegion(env, out, 0, len + 3, (const jbyte *) buf);
    }
    return out;
}

#define REQUEST(id, ...) do { const unsigned char p[] = { __VA_ARGS__ }; return frame(env, id, sizeof p, p); } while (0)
#define B0(v) (unsigned char) (v)
#define B1(v) (unsigned char) ((v) >> 8)
#define B2(v) (unsigned char) ((v) >> 16)
#define B3(v) (unsigned char) ((v) >> 24)

static void put_f32(unsigned char *p, float f)
{
    unsigned int u;
    memcpy(&u, &f, 4);
    p[0] = B0(u); p[1] = B1(u); p[2] = B2(u); p[3] = B3(u);
}

static float get_f32(const unsigned char *p)
{
    unsigned int u = p[0] | p[1] << 8 | p[2] << 16 | (unsigned int) p[3] << 24;
    float f;
    memcpy(&f, &u, 4);
    return f;
}

static int u16(const unsigned char *p) { return p[0] | p[1] << 8; }
static int u32(const unsigned char *p) { return (int) (p[0] | p[1] << 8 | p[2] << 16 | (unsigned int) p[3] << 24); }

/* Encoders */

JNI(jbyteArray, requestControl)(JNIEnv *env, jclass c) { REQUEST(DEVICE, 0x01); }
JNI(jbyteArray, releaseControl)(JNIEnv *env, jclass c) { REQUEST(DEVICE, 0x02); }
JNI(jbyteArray, getGeneralInfo)(JNIEnv *env, jclass c) { REQUEST(DEVICE, 0x03); }
JNI(jbyteArray, getFwInfo)(JNIEnv *env, jclass c, jint cell) { REQUEST(DEVICE, 0x04, B0(cell)); }
JNI(jbyteArray, getDeviceFwString)(JNIEnv *env, jclass c) { REQUEST(DEVICE, 0x05); }
JNI(jbyteArray, getMaxPayloadSize)(JNIEnv *env, jclass c) { REQUEST(DEVICE, 0x06); }
JNI(jbyteArray, resetFactoryDefault)(JNIEnv *env, jclass c) { REQUEST(DEVICE, 0x07); }
JNI(jbyteArray, commitSettings)(JNIEnv *env, jclass c) { REQUEST(DEVICE, 0x08); }
JNI(jbyteArray, setTime)(JNIEnv *env, jclass c, jint t) { REQUEST(DEVICE, 0x09, B0(t), B1(t), B2(t), B3(t)); }

JNI(jbyteArray, getBtAutoConnect)(JNIEnv *env, jclass c) { REQUEST(SETTINGS, 0x01); }
JNI(jbyteArray, setBtAutoConnect)(JNIEnv *env, jclass c, jint state) { REQUEST(SETTINGS, 0x02, B0(state)); }
JNI(jbyteArray, getVoicePromptCtrl)(JNIEnv *env, jclass c) { REQUEST(SETTINGS, 0x03); }
JNI(jbyteArray, setVoicePromptCtrl)(JNIEnv *env, jclass c, jint mode) { REQUEST(SETTINGS, 0x04, B0(mode)); }

JNI(jbyteArray, getBatteryLevel)(JNIEnv *env, jclass c) { REQUEST(BATTERY, 0x01); }
JNI(jbyteArray, getBatteryLevelSupport)(JNIEnv *env, jclass c) { REQUEST(BATTERY, 0x02); }
JNI(jbyteArray, getBatteryStatus)(JNIEnv *env, jclass c) { REQUEST(BATTERY, 0x03); }
JNI(jbyteArray, getBatteryStatusSupport)(JNIEnv *env, jclass c) { REQUEST(BATTERY, 0x04); }

JNI(jbyteArray, getAudioCtrlInfo)(JNIEnv *env, jclass c) { REQUEST(AUDIO, 0x01); }
JNI(jbyteArray, getAudioLvlRange)(JNIEnv *env, jclass c, jint domain) { REQUEST(AUDIO, 0x02, B0(domain)); }
JNI(jbyteArray, getAudioLvl)(JNIEnv *env, jclass c, jint domain) { REQUEST(AUDIO, 0x03, B0(domain)); }
JNI(jbyteArray, setAudioLvl)(JNIEnv *env, jclass c, jint domain, jshort level) { REQUEST(AUDIO, 0x04, B0(domain), B0(level), B1(level)); }

JNI(jbyteArray, getHwBtnSupport)(JNIEnv *env, jclass c) { REQUEST(BUTTONS, 0x01); }
JNI(jbyteArray, getHwBtnStatusSupport)(JNIEnv *env, jclass c) { REQUEST(BUTTONS, 0x02); }
JNI(jbyteArray, hwBtnEnabled)(JNIEnv *env, jclass c) { REQUEST(BUTTONS, 0x03); }
JNI(jbyteArray, getHwBtn)(JNIEnv *env, jclass c) { REQUEST(BUTTONS, 0x04); }
JNI(jbyteArray, setHwBtn)(JNIEnv *env, jclass c, jint mask, jint state)
{
    REQUEST(BUTTONS, 0x05, B0(mask), B1(mask), B2(mask), B3(mask), B0(state));
}

JNI(jbyteArray, getProfileInfoRec)(JNIEnv *env, jclass c) { REQUEST(PROFILES, 0x01); }
JNI(jbyteArray, getActiveProfileRec)(JNIEnv *env, jclass c) { REQUEST(PROFILES, 0x02); }
JNI(jbyteArray, setActiveProfileRec)(JNIEnv *env, jclass c, jint index) { REQUEST(PROFILES, 0x03, B0(index)); }
JNI(jbyteArray, getActiveProfileMega)(JNIEnv *env, jclass c) { REQUEST(PROFILES, 0x04); }
JNI(jbyteArray, setActiveProfileMega)(JNIEnv *env, jclass c, jint index) { REQUEST(PROFILES, 0x05, B0(index)); }
JNI(jbyteArray, setActiveProfileRecVoicePreview)(JNIEnv *env, jclass c, jint mode) { REQUEST(PROFILES, 0x06, B0(mode)); }
JNI(jbyteArray, setActiveProfileMegaVoicePreview)(JNIEnv *env, jclass c, jint mode) { REQUEST(PROFILES, 0x07, B0(mode)); }

/* FirmwareSender passes the size split into its low and high 16 bits. */
JNI(jbyteArray, setFileSize)(JNIEnv *env, jclass c, jint low, jint high)
{
    unsigned int size = (low & 0xFFFF) | (unsigned int) high << 16;
    REQUEST(FILE_TRANSFER, 0x01, B0(size), B1(size), B2(size), B3(size));
}

/* FirmwareSender passes the number of bytes read into buf as the second argument. */
JNI(jbyteArray, getFileDataBlk)(JNIEnv *env, jclass c, jbyteArray buf, jint len, jboolean last)
{
    unsigned char p[255];
    if ( len < 0 || len > 253 || len > (*env)->GetArrayLength(env, buf) ) {
        return NULL;
    }
    p[0] = 0x02;
    p[1] = last ? 1 : 0;
    (*env)->GetByteArrayRegion(env, buf, 0, len, (jbyte *) p + 2);
    return frame(env, FILE_TRANSFER, len + 2, p);
}

JNI(jbyteArray, cancelFileTransfer)(JNIEnv *env, jclass c) { REQUEST(FILE_TRANSFER, 0x03); }

/* Largest data block the speaker takes (FirmwareSender also keeps it under the payload size). */
JNI(jint, getFileTransferMaxDataSize)(JNIEnv *env, jclass c) { return 253; }

/*
 * Packs the parameters into as many 0x99 frames as the payload size needs, one after another in
 * the returned array; results[0] gets the number of parameters packed, results[1] the frames.
 */
JNI(jbyteArray, setMalcolmParam)(JNIEnv *env, jclass c, jintArray ids, jintArray types, jfloatArray values,
        jint payloadSize, jintArray results)
{
    jint n = (*env)->GetArrayLength(env, ids);
    jint perFrame, frames, total, i, pos = 0;
    jint *id, *type, counts[2];
    jfloat *value;
    unsigned char *out;
    jbyteArray array;

    if ( (*env)->GetArrayLength(env, types) < n ) n = (*env)->GetArrayLength(env, types);
    if ( (*env)->GetArrayLength(env, values) < n ) n = (*env)->GetArrayLength(env, values);
    perFrame = ((payloadSize > 255 ? 255 : payloadSize) - 1) / 6;
    if ( perFrame < 1 ) perFrame = 1;
    frames = (n + perFrame - 1) / perFrame;
    total = frames * 4 + n * 6;

    out = malloc(total > 0 ? total : 1);
    id = (*env)->GetIntArrayElements(env, ids, NULL);
    type = (*env)->GetIntArrayElements(env, types, NULL);
    value = (*env)->GetFloatArrayElements(env, values, NULL);
    for ( i = 0; i < n; i++ ) {
        if ( i % perFrame == 0 ) {
            int count = n - i < perFrame ? n - i : perFrame;
            out[pos++] = 0x5A;
            out[pos++] = PARAMS;
            out[pos++] = (unsigned char) (1 + count * 6);
            out[pos++] = (unsigned char) count;
        }
        out[pos++] = (unsigned char) id[i];
        out[pos++] = (unsigned char) type[i];
        put_f32(out + pos, value[i]);
        pos += 4;
    }
    (*env)->ReleaseIntArrayElements(env, ids, id, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, types, type, JNI_ABORT);
    (*env)->ReleaseFloatArrayElements(env, values, value, JNI_ABORT);

    if ( results != NULL && (*env)->GetArrayLength(env, results) >= 2 ) {
        counts[0] = n;
        counts[1] = frames;
        (*env)->SetIntArrayRegion(env, results, 0, 2, counts);
    }
    array = (*env)->NewByteArray(env, total);
    if ( array != NULL ) {
        (*env)->SetByteArrayRegion(env, array, 0, total, (const jbyte *) out);
    }
    free(out);
    return array;
}

/* Decoder */

static void callback(JNIEnv *env, jclass c, const char *name, const char *sig, ...)
{
    va_list args;
    jmethodID method = (*env)->GetStaticMethodID(env, c, name, sig);
    if ( method == NULL ) {
        return;
    }
    va_start(args, sig);
    (*env)->CallStaticVoidMethodV(env, c, method, args);
    va_end(args);
}

static void buttons(JNIEnv *env, jclass c, const char *name, int mask)
{
#define BIT(id) (jboolean) ((mask >> (id)) & 1)
    callback(env, c, name, "(IZZZZZZZ)V", mask, BIT(1), BIT(4), BIT(19), BIT(20), BIT(18), BIT(5), BIT(8));
#undef BIT
}

static void profiles(JNIEnv *env, jclass c, const unsigned char *p, int len)
{
    int i;
    for ( i = 2; i + 5 <= len; i += 5 ) {
        int f = p[i + 2];
        if ( i == 2 ) {
            callback(env, c, "profileInfoRecFirstCallback", "(IIIZIZZIZ)V", p[1], p[i], p[i + 1], (jboolean) (f & 1),
                     p[i + 3], (jboolean) (f >> 1 & 1), (jboolean) (f >> 2 & 1), p[i + 4], (jboolean) (f >> 3 & 1));
        } else {
            callback(env, c, "profileInfoRestCallback", "(IIZIZZIZ)V", p[i], p[i + 1], (jboolean) (f & 1),
                     p[i + 3], (jboolean) (f >> 1 & 1), (jboolean) (f >> 2 & 1), p[i + 4], (jboolean) (f >> 3 & 1));
        }
        if ( (*env)->ExceptionCheck(env) ) return;
    }
}

static jboolean ack(JNIEnv *env, jclass c, const unsigned char *p, int len)
{
    int cmd, status;
    if ( len < 2 || !is_own(p[0]) ) {
        return JNI_FALSE;
    }
    cmd = p[0];
    status = p[1];
    if ( status == 1 ) {
        callback(env, c, "pendingAckCallback", "(III)V", cmd, status, len > 2 ? p[2] * 10 : 0);
    } else if ( status == 2 ) {
        callback(env, c, "obsoleteAckCallback", "(II)V", cmd, status);
    } else if ( cmd == FILE_TRANSFER ) {
        callback(env, c, "fileAckCallback", "(III)V", cmd, status, len > 2 ? p[2] : 0);
    } else {
        jbyteArray data = (*env)->NewByteArray(env, len - 2);
        if ( data == NULL ) return JNI_TRUE;
        (*env)->SetByteArrayRegion(env, data, 0, len - 2, (const jbyte *) p + 2);
        callback(env, c, "dataAckCallback", "(II[B)V", cmd, status, data);
    }
    return JNI_TRUE;
}

#define NEED(n) if ( len < (n) ) return JNI_FALSE

JNI(jboolean, decode)(JNIEnv *env, jclass c, jbyteArray packet, jint packetLen)
{
    unsigned char f[258];
    const unsigned char *p = f + 3;
    int len;

    if ( packet == NULL || packetLen < 4 || packetLen > 258 || packetLen > (*env)->GetArrayLength(env, packet) ) {
        return JNI_FALSE;
    }
    (*env)->GetByteArrayRegion(env, packet, 0, packetLen, (jbyte *) f);
    len = f[2];
    if ( f[0] != 0x5A || 3 + len > packetLen ) {
        return JNI_FALSE;
    }
    if ( f[1] == ACK ) {
        return ack(env, c, p, len);
    }
    if ( !is_own(f[1]) ) {
        return JNI_FALSE;
    }

    switch ( f[1] << 8 | p[0] ) {
        case DEVICE << 8 | 0x01:
            NEED(2);
            callback(env, c, "requestControlCallback", "(Z)V", (jboolean) (p[1] != 0));
            break;
        case DEVICE << 8 | 0x03:
            NEED(4);
            callback(env, c, "deviceInfoCallback", "(II)V", u16(p + 1), p[3]);
            break;
        case DEVICE << 8 | 0x04:
            NEED(7);
            callback(env, c, "fwInfoCallback", "(IIIII)V", p[1], p[2], p[3], u16(p + 4), p[6]);
            break;
        case DEVICE << 8 | 0x05: {
            jint cells[255];
            int i;
            jintArray chars = (*env)->NewIntArray(env, len - 1);
            if ( chars == NULL ) break;
            for ( i = 1; i < len; i++ ) cells[i - 1] = p[i];
            (*env)->SetIntArrayRegion(env, chars, 0, len - 1, cells);
            callback(env, c, "devicefwStringCallback", "([I)V", chars);
            break;
        }
        case DEVICE << 8 | 0x06:
            NEED(2);
            callback(env, c, "maxPlsCallback", "(I)V", p[1]);
            break;
        case SETTINGS << 8 | 0x01:
            NEED(2);
            callback(env, c, "btAutoConnectCallback", "(I)V", p[1]);
            break;
        case SETTINGS << 8 | 0x03:
            NEED(2);
            callback(env, c, "voicePromptCtrlCallback", "(I)V", p[1]);
            break;
        case BATTERY << 8 | 0x01:
            NEED(2);
            callback(env, c, "batteryLevelCallback", "(I)V", p[1]);
            break;
        case BATTERY << 8 | 0x02:
            NEED(4);
            callback(env, c, "batteryLevelSupportCallback", "(III)V", p[1], p[2], p[3]);
            break;
        case BATTERY << 8 | 0x03:
            NEED(2);
            callback(env, c, "batteryStatusCallback", "(ZZ)V", (jboolean) (p[1] & 1), (jboolean) (p[1] >> 1 & 1));
            break;
        case BATTERY << 8 | 0x04:
            NEED(2);
            callback(env, c, "batteryStatusSupportCallback", "(ZZ)V", (jboolean) (p[1] & 1), (jboolean) (p[1] >> 1 & 1));
            break;
        case AUDIO << 8 | 0x01:
            NEED(3);
            callback(env, c, "audioCtrlCallback", "(IZ)V", p[1], (jboolean) (p[2] != 0));
            break;
        case AUDIO << 8 | 0x02:
            NEED(20);
            callback(env, c, "audioLvlRangeCallback", "(IFFFIII)V", p[1], (double) get_f32(p + 2),
                     (double) get_f32(p + 6), (double) get_f32(p + 10), u16(p + 14), u16(p + 16), u16(p + 18));
            break;
        case AUDIO << 8 | 0x03:
            NEED(8);
            callback(env, c, "audioLvlCallback", "(IFI)V", p[1], (double) get_f32(p + 2), u16(p + 6));
            break;
        case BUTTONS << 8 | 0x01:
            NEED(5);
            buttons(env, c, "hwBtnSupportCallback", u32(p + 1));
            break;
        case BUTTONS << 8 | 0x02:
            NEED(5);
            buttons(env, c, "hwBtnStatusSupportCallback", u32(p + 1));
            break;
        case BUTTONS << 8 | 0x03:
            NEED(5);
            buttons(env, c, "hwBtnEnabledCallback", u32(p + 1));
            break;
        case BUTTONS << 8 | 0x04:
            NEED(5);
            buttons(env, c, "hwBtnCallback", u32(p + 1));
            break;
        case PROFILES << 8 | 0x01:
            NEED(2);
            profiles(env, c, p, len);
            break;
        case PROFILES << 8 | 0x02:
            NEED(3);
            callback(env, c, "activeProfileRecCallback", "(IZ)V", p[1], (jboolean) (p[2] & 1));
            break;
        case PROFILES << 8 | 0x04:
            NEED(3);
            callback(env, c, "activeProfileMegaCallback", "(IZ)V", p[1], (jboolean) (p[2] & 1));
            break;
        default:
            break;
    }
    return JNI_TRUE;
}

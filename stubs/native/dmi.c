/*
 * Stand-in for the native "dmi" library (the lock maker's closed DMI protocol engine, served
 * nowhere). It implements only the natives of com.welviro.dmi.Dmi that the danalock jobs call,
 * with a plain frame format of its own, so the bytes really cross the app's Bluetooth path:
 *
 *   request  (app -> lock): [n][command][payload]           n = number of bytes after n
 *   answer   (lock -> app): [n][command | 0x80][status][payload]
 *
 * Commands: 1 connect (payload: lock serial, 6 bytes, then the local address, 6 bytes),
 * 2 authority login (payload: the login token), 3 device information (answer payload: product id,
 * hardware version, firmware build, major, minor, variant, variant mod as 16-bit little-endian
 * numbers, then the build text), 4 lock operate (payload: mode, 2 unlock / 3 lock),
 * 5 disconnect. The status is a DMI status; with status 18 (application layer error) the first
 * payload byte is the lock's AFI error, kept as the last error.
 *
 * A request goes out through the data-generated callback of the network interface; the answer
 * comes back through Dmi_HandleNetworkInterfaceData and runs the continuation of the pending
 * request. A new request replaces a pending one, as the Java side replaces its continuations.
 */
#include <jni.h>
#include <string.h>

#define CMD_CONNECT 1
#define CMD_LOGIN 2
#define CMD_DEVICE_INFORMATION 3
#define CMD_LOCK_OPERATE 4
#define CMD_DISCONNECT 5

#define DMI_STATUS_OK 0
#define DMI_STATUS_ERROR 1
#define DMI_STATUS_INVALID_PARAMETER 3
#define DMI_STATUS_UNABLE_TO_SEND_PACKET 13
#define DMI_STATUS_APPLICATION_LAYER_PROTOCOL_ERROR 18

static jobject dataCallback;      /* Dmi.DataGeneratedCallback */
static jint linkLayerId;
static unsigned char localAddress[6];
static int pendingCommand;
static jobject pendingContinuation;
static int lastError;
static unsigned char inbox[512];
static int inboxLength;

static void replaceRef(JNIEnv *env, jobject *ref, jobject value) {
    if (*ref) (*env)->DeleteGlobalRef(env, *ref);
    *ref = value ? (*env)->NewGlobalRef(env, value) : NULL;
}

/* Sends one request frame and makes continuation the pending one; returns the start status. */
static jint request(JNIEnv *env, int command, const unsigned char *payload, int length, jobject continuation) {
    unsigned char frame[260];
    jbyteArray bytes;
    jint sent;
    if (!dataCallback) return DMI_STATUS_ERROR;
    if (length > 250) return DMI_STATUS_INVALID_PARAMETER;
    frame[0] = (unsigned char) (length + 1);
    frame[1] = (unsigned char) command;
    if (length) memcpy(frame + 2, payload, length);
    replaceRef(env, &pendingContinuation, continuation);
    pendingCommand = command;
    bytes = (*env)->NewByteArray(env, length + 2);
    (*env)->SetByteArrayRegion(env, bytes, 0, length + 2, (const jbyte *) frame);
    sent = (*env)->CallIntMethod(env, dataCallback,
            (*env)->GetMethodID(env, (*env)->GetObjectClass(env, dataCallback), "run", "(I[B)I"), linkLayerId, bytes);
    (*env)->DeleteLocalRef(env, bytes);
    if (sent != DMI_STATUS_OK) {
        replaceRef(env, &pendingContinuation, NULL);
        return DMI_STATUS_UNABLE_TO_SEND_PACKET;
    }
    return DMI_STATUS_OK;
}

static int u16(const unsigned char *p) {
    return p[0] | (p[1] << 8);
}

/* Runs the pending continuation with the answer of its command. */
static void answer(JNIEnv *env, const unsigned char *frame, int length) {
    int command = frame[0] & 0x7F, status = frame[1];
    const unsigned char *payload = frame + 2;
    int payloadLength = length - 2;
    jobject continuation = pendingContinuation;
    jclass type;
    if (!(frame[0] & 0x80) || command != pendingCommand || !continuation) return;
    pendingContinuation = NULL;
    pendingCommand = 0;
    if (status == DMI_STATUS_APPLICATION_LAYER_PROTOCOL_ERROR && payloadLength > 0) lastError = payload[0];
    type = (*env)->GetObjectClass(env, continuation);
    if (command == CMD_DEVICE_INFORMATION) {
        int v[7] = {0, 0, 0, 0, 0, 0, 0}, i;
        char text[256] = "";
        if (status == DMI_STATUS_OK && payloadLength >= 14) {
            for (i = 0; i < 7; i++) v[i] = u16(payload + 2 * i);
            memcpy(text, payload + 14, payloadLength - 14 < 255 ? payloadLength - 14 : 255);
            text[payloadLength - 14 < 255 ? payloadLength - 14 : 255] = 0;
        }
        (*env)->CallVoidMethod(env, continuation,
                (*env)->GetMethodID(env, type, "run", "(IIIIIIIILjava/lang/String;)V"),
                status, v[0], v[1], v[2], v[3], v[4], v[5], v[6], (*env)->NewStringUTF(env, text));
    } else {
        (*env)->CallVoidMethod(env, continuation, (*env)->GetMethodID(env, type, "run", "(I)V"), status);
    }
    (*env)->DeleteGlobalRef(env, continuation);
}

JNIEXPORT jint JNICALL Java_com_welviro_dmi_Dmi_Dmi_1Initialize(JNIEnv *env, jobject self, jobject logCallback) {
    replaceRef(env, &pendingContinuation, NULL);
    pendingCommand = 0;
    inboxLength = 0;
    lastError = 0;
    return DMI_STATUS_OK;
}

JNIEXPORT jint JNICALL Java_com_welviro_dmi_Dmi_DmiNetworkLayer_1SetLocalAddress(JNIEnv *env, jobject self, jbyteArray address) {
    if ((*env)->GetArrayLength(env, address) != 6) return DMI_STATUS_INVALID_PARAMETER;
    (*env)->GetByteArrayRegion(env, address, 0, 6, (jbyte *) localAddress);
    return DMI_STATUS_OK;
}

JNIEXPORT jint JNICALL Java_com_welviro_dmi_Dmi_AfiClient_1Initialize(JNIEnv *env, jobject self, jobject eventHandler) {
    return DMI_STATUS_OK;
}

JNIEXPORT jint JNICALL Java_com_welviro_dmi_Dmi_Dmi_1CreateNetworkInterface(JNIEnv *env, jobject self, jint id,
        jobject dataGeneratedCallback, jobject powerManagementCallback) {
    linkLayerId = id;
    replaceRef(env, &dataCallback, dataGeneratedCallback);
    replaceRef(env, &pendingContinuation, NULL);
    inboxLength = 0;
    return DMI_STATUS_OK;
}

JNIEXPORT jint JNICALL Java_com_welviro_dmi_Dmi_Dmi_1HandleNetworkInterfaceData(JNIEnv *env, jobject self, jint id, jbyteArray data) {
    int length = (*env)->GetArrayLength(env, data);
    if (id != linkLayerId) return DMI_STATUS_INVALID_PARAMETER;
    if (inboxLength + length > (int) sizeof(inbox)) inboxLength = 0;
    (*env)->GetByteArrayRegion(env, data, 0, length, (jbyte *) inbox + inboxLength);
    inboxLength += length;
    while (inboxLength > 0 && inboxLength >= inbox[0] + 1) {
        int frameLength = inbox[0];
        unsigned char frame[256];
        memcpy(frame, inbox + 1, frameLength);
        inboxLength -= frameLength + 1;
        memmove(inbox, inbox + frameLength + 1, inboxLength);
        if (frameLength >= 2) answer(env, frame, frameLength);
    }
    return DMI_STATUS_OK;
}

JNIEXPORT jint JNICALL Java_com_welviro_dmi_Dmi_AfiClient_1Connect(JNIEnv *env, jobject self, jbyteArray serial, jobject completion) {
    unsigned char payload[12];
    if ((*env)->GetArrayLength(env, serial) != 6) return DMI_STATUS_INVALID_PARAMETER;
    (*env)->GetByteArrayRegion(env, serial, 0, 6, (jbyte *) payload);
    memcpy(payload + 6, localAddress, 6);
    return request(env, CMD_CONNECT, payload, 12, completion);
}

JNIEXPORT jint JNICALL Java_com_welviro_dmi_Dmi_AfiClient_1AuthorityLogin(JNIEnv *env, jobject self, jbyteArray token, jobject completion) {
    unsigned char payload[250];
    int length = (*env)->GetArrayLength(env, token);
    if (length > 250) return DMI_STATUS_INVALID_PARAMETER;
    (*env)->GetByteArrayRegion(env, token, 0, length, (jbyte *) payload);
    return request(env, CMD_LOGIN, payload, length, completion);
}

JNIEXPORT jint JNICALL Java_com_welviro_dmi_Dmi_AfiClient_1DeviceGetInformation(JNIEnv *env, jobject self, jobject completion) {
    return request(env, CMD_DEVICE_INFORMATION, NULL, 0, completion);
}

JNIEXPORT jint JNICALL Java_com_welviro_dmi_Dmi_AfiClient_1LockOperate(JNIEnv *env, jobject self, jint mode, jobject completion) {
    unsigned char payload[1] = {(unsigned char) mode};
    return request(env, CMD_LOCK_OPERATE, payload, 1, completion);
}

JNIEXPORT jint JNICALL Java_com_welviro_dmi_Dmi_AfiClient_1Disconnect(JNIEnv *env, jobject self, jobject completion) {
    return request(env, CMD_DISCONNECT, NULL, 0, completion);
}

JNIEXPORT jint JNICALL Java_com_welviro_dmi_Dmi_AfiClient_1GetLastError(JNIEnv *env, jobject self) {
    return lastError;
}

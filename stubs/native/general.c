/*
 * Stand-in for the maker's libgeneral.so: General.driver, SerialPortDevice.open and close.
 * driver takes "port,baud,pid,vid," followed by the card class's fields, opens the link with
 * Commun.open, sends "functionName,fields" and reads the reply through Commun, then closes the link
 * that it opened.
 * The frame is the stand-ins' own, shared with the card reader stand-in:
 *   command: 2-byte big-endian length, then the command text;
 *   reply:   4-byte big-endian status, 2-byte big-endian length, then the data.
 * IDD needs no reader: it decodes /sdcard/photo.wlt into the BMP path that follows.
 */
#include <jni.h>
#include <fcntl.h>
#include <stdlib.h>
#include <string.h>
#include <termios.h>
#include <unistd.h>

#define PACKET 64
#define READ_TIMEOUT 3 /* seconds */

int wlt_to_bmp(const char *wltPath, const char *bmpPath);

static jintArray intArray(JNIEnv *env, jint value)
{
	jintArray array = (*env)->NewIntArray(env, 1);

	(*env)->SetIntArrayRegion(env, array, 0, 1, &value);
	return array;
}

static jint intOf(JNIEnv *env, jintArray array)
{
	jint value;

	(*env)->GetIntArrayRegion(env, array, 0, 1, &value);
	return value;
}

/* A Java exception thrown inside Commun is left pending for the caller and answers -1. */
static jint checked(JNIEnv *env, jint ret)
{
	return (*env)->ExceptionCheck(env) ? -1 : ret;
}

static jint send(JNIEnv *env, jclass commun, const unsigned char *frame, int total)
{
	jmethodID write = (*env)->GetStaticMethodID(env, commun, "write", "([B[I)I");
	int off, n;
	jint ret = 0;

	for (off = 0; off < total && ret == 0; off += n) {
		jbyteArray packet;
		jintArray len;

		n = total - off < PACKET ? total - off : PACKET;
		packet = (*env)->NewByteArray(env, n);
		len = intArray(env, n);
		(*env)->SetByteArrayRegion(env, packet, 0, n, (const jbyte *)frame + off);
		ret = checked(env, (*env)->CallStaticIntMethod(env, commun, write, packet, len));
		(*env)->DeleteLocalRef(env, packet);
		(*env)->DeleteLocalRef(env, len);
	}
	return ret;
}

/* Reads packets until the reply is whole; *got is its length. */
static jint receive(JNIEnv *env, jclass commun, unsigned char *reply, int *got)
{
	jmethodID read = (*env)->GetStaticMethodID(env, commun, "read", "([B[I[I)I");
	int need = 6;
	jint ret = 0;

	*got = 0;
	while (*got < need && ret == 0) {
		jbyteArray packet = (*env)->NewByteArray(env, PACKET);
		jintArray len = intArray(env, PACKET), timeout = intArray(env, READ_TIMEOUT);

		ret = checked(env, (*env)->CallStaticIntMethod(env, commun, read, packet, len, timeout));
		if (ret == 0) {
			int n = intOf(env, len);

			n = n > PACKET ? PACKET : n;
			(*env)->GetByteArrayRegion(env, packet, 0, n, (jbyte *)reply + *got);
			*got += n;
			if (*got >= 6)
				need = 6 + (reply[4] << 8 | reply[5]);
		}
		(*env)->DeleteLocalRef(env, packet);
		(*env)->DeleteLocalRef(env, len);
		(*env)->DeleteLocalRef(env, timeout);
	}
	return ret;
}

static jint transact(JNIEnv *env, const int comm[4], const char *command, jbyteArray out, jintArray outLen)
{
	jclass commun = (*env)->FindClass(env, "com/zenvitor/Commun");
	jmethodID open, close;
	int length = strlen(command) > 65535 ? 65535 : strlen(command), got;
	unsigned char *frame, *reply;
	jint ret;

	if (commun == NULL)
		return -1;
	open = (*env)->GetStaticMethodID(env, commun, "open", "([I[I[I[I)I");
	close = (*env)->GetStaticMethodID(env, commun, "close", "()I");
	frame = malloc(2 + length);
	reply = malloc(6 + 65535 + PACKET);
	frame[0] = length >> 8;
	frame[1] = length;
	memcpy(frame + 2, command, length);

	ret = checked(env, (*env)->CallStaticIntMethod(env, commun, open, intArray(env, comm[0]),
			intArray(env, comm[1]), intArray(env, comm[2]), intArray(env, comm[3])));
	if (ret == 0) {
		ret = send(env, commun, frame, 2 + length);
		if (ret == 0)
			ret = receive(env, commun, reply, &got);
		if (!(*env)->ExceptionCheck(env))
			(*env)->CallStaticIntMethod(env, commun, close);
	}
	if (ret == 0) {
		int dataLen = reply[4] << 8 | reply[5];
		jint copied = (*env)->GetArrayLength(env, out);

		copied = dataLen < copied ? dataLen : copied;
		(*env)->SetByteArrayRegion(env, out, 0, copied, (const jbyte *)reply + 6);
		(*env)->SetIntArrayRegion(env, outLen, 0, 1, &copied);
		ret = (jint)((unsigned)reply[0] << 24 | reply[1] << 16 | reply[2] << 8 | reply[3]);
	}
	free(frame);
	free(reply);
	return ret;
}

JNIEXPORT jint JNICALL Java_com_zenvitor_General_driver(JNIEnv *env, jobject self, jstring functionName,
		jstring parameter, jbyteArray out, jintArray outLen)
{
	const char *name = (*env)->GetStringUTFChars(env, functionName, NULL);
	const char *param = (*env)->GetStringUTFChars(env, parameter, NULL);
	const char *fields = param;
	int comm[4] = { 0 }, i;
	jint ret;

	/* port,baud,pid,vid, then the card class's fields */
	for (i = 0; i < 4 && *fields; i++) {
		const char *comma = strchr(fields, ',');

		comm[i] = atoi(fields);
		fields = comma ? comma + 1 : fields + strlen(fields);
	}
	if (strcmp(name, "IDD") == 0) {
		jint zero = 0;

		ret = wlt_to_bmp("/sdcard/photo.wlt", fields);
		(*env)->SetIntArrayRegion(env, outLen, 0, 1, &zero);
	} else {
		char *command = malloc(strlen(name) + strlen(fields) + 2);

		strcpy(command, name);
		strcat(command, ",");
		strcat(command, fields);
		ret = transact(env, comm, command, out, outLen);
		free(command);
	}
	(*env)->ReleaseStringUTFChars(env, functionName, name);
	(*env)->ReleaseStringUTFChars(env, parameter, param);
	return ret;
}

static speed_t speedOf(int baud)
{
	static const int bauds[] = { 2400, 4800, 9600, 19200, 38400, 57600, 115200 };
	static const speed_t speeds[] = { B2400, B4800, B9600, B19200, B38400, B57600, B115200 };
	int i;

	for (i = 0; i < (int)(sizeof bauds / sizeof bauds[0]); i++)
		if (bauds[i] == baud)
			return speeds[i];
	return B0;
}

/* Opens the tty read/write and raw at the baud rate; null where it can't be opened. */
JNIEXPORT jobject JNICALL Java_com_zenvitor_SerialPortDevice_open(JNIEnv *env, jobject self, jstring path, jint baudrate)
{
	const char *name = (*env)->GetStringUTFChars(env, path, NULL);
	int fd = open(name, O_RDWR | O_NOCTTY);
	speed_t speed = speedOf(baudrate);
	struct termios tio;
	jclass fdClass;
	jobject descriptor;

	(*env)->ReleaseStringUTFChars(env, path, name);
	if (fd < 0)
		return NULL;
	if (speed == B0 || tcgetattr(fd, &tio) != 0) {
		close(fd);
		return NULL;
	}
	cfmakeraw(&tio);
	cfsetispeed(&tio, speed);
	cfsetospeed(&tio, speed);
	if (tcsetattr(fd, TCSANOW, &tio) != 0) {
		close(fd);
		return NULL;
	}
	fdClass = (*env)->FindClass(env, "java/io/FileDescriptor");
	descriptor = (*env)->NewObject(env, fdClass, (*env)->GetMethodID(env, fdClass, "<init>", "()V"));
	(*env)->SetIntField(env, descriptor, (*env)->GetFieldID(env, fdClass, "fd", "I"), fd);
	return descriptor;
}

/* Closes the tty that open gave this device (its mFd), and marks the descriptor closed. */
JNIEXPORT jint JNICALL Java_com_zenvitor_SerialPortDevice_close(JNIEnv *env, jobject self)
{
	jobject descriptor = (*env)->GetObjectField(env, self,
			(*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "mFd", "Ljava/io/FileDescriptor;"));
	jfieldID fdField = (*env)->GetFieldID(env, (*env)->FindClass(env, "java/io/FileDescriptor"), "fd", "I");
	int fd;

	if (descriptor == NULL || (fd = (*env)->GetIntField(env, descriptor, fdField)) < 0)
		return -1;
	(*env)->SetIntField(env, descriptor, fdField, -1);
	return close(fd) == 0 ? 0 : -1;
}

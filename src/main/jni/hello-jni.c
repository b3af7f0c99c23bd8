/*
 * libhello-jni: the two native requests of the app. Each opens one TCP connection to the
 * back-end (host and port from com.quaberio.alarm.TimeData), sends one JSON request line of the
 * protocol and returns the reply line as it came.
 */
#include <jni.h>
#include <string.h>
#include <stdio.h>
#include <stdlib.h>
#include <unistd.h>
#include <netdb.h>
#include <sys/socket.h>

static void append_json(char *out, size_t size, const char *s) {
	size_t n = strlen(out);
	for (; *s && n + 8 < size; s++) {
		if (*s == '"' || *s == '\\') {
			out[n++] = '\\';
			out[n++] = *s;
		} else if ((unsigned char) *s < 0x20) {
			n += snprintf(out + n, size - n, "\\u%04x", *s);
		} else {
			out[n++] = *s;
		}
	}
	out[n] = 0;
}

static void append_string(char *out, size_t size, JNIEnv *env, jstring str) {
	const char *s = str ? (*env)->GetStringUTFChars(env, str, NULL) : "";
	strncat(out, "\"", size - strlen(out) - 1);
	append_json(out, size, s);
	strncat(out, "\"", size - strlen(out) - 1);
	if (str) {
		(*env)->ReleaseStringUTFChars(env, str, s);
	}
}

static jstring request(JNIEnv *env, const char *cmd, jstring uuid, jstring imei, jstring a1,
		jstring a2) {
	char line[4096] = "{\"cmd\":\"";
	char host[256] = "127.0.0.1", port[16] = "0";
	jclass cls = (*env)->FindClass(env, "com/quaberio/alarm/TimeData");
	jobject data = (*env)->CallStaticObjectMethod(env, cls,
			(*env)->GetStaticMethodID(env, cls, "getInstance", "()Lcom/quaberio/alarm/TimeData;"));
	jstring jhost = (jstring) (*env)->GetObjectField(env, data,
			(*env)->GetFieldID(env, cls, "host", "Ljava/lang/String;"));
	jint jport = (*env)->GetIntField(env, data, (*env)->GetFieldID(env, cls, "port", "I"));
	if (jhost) {
		const char *h = (*env)->GetStringUTFChars(env, jhost, NULL);
		snprintf(host, sizeof host, "%s", h);
		(*env)->ReleaseStringUTFChars(env, jhost, h);
	}
	snprintf(port, sizeof port, "%d", (int) jport);

	strcat(line, cmd);
	strcat(line, "\",\"args\":[");
	append_string(line, sizeof line, env, a1);
	strcat(line, ",");
	append_string(line, sizeof line, env, a2);
	strcat(line, "],\"uuid\":");
	append_string(line, sizeof line, env, uuid);
	strcat(line, ",\"imei\":");
	append_string(line, sizeof line, env, imei);
	strcat(line, "}\n");

	struct addrinfo hints, *res = NULL;
	memset(&hints, 0, sizeof hints);
	hints.ai_family = AF_UNSPEC;
	hints.ai_socktype = SOCK_STREAM;
	if (getaddrinfo(host, port, &hints, &res) != 0) {
		return (*env)->NewStringUTF(env, "");
	}
	int fd = socket(res->ai_family, res->ai_socktype, res->ai_protocol);
	if (fd < 0 || connect(fd, res->ai_addr, res->ai_addrlen) != 0) {
		if (fd >= 0) {
			close(fd);
		}
		freeaddrinfo(res);
		return (*env)->NewStringUTF(env, "");
	}
	freeaddrinfo(res);
	size_t len = strlen(line), sent = 0;
	while (sent < len) {
		ssize_t w = write(fd, line + sent, len - sent);
		if (w <= 0) {
			break;
		}
		sent += w;
	}
	size_t cap = 4096, got = 0;
	char *reply = malloc(cap);
	char c;
	while (read(fd, &c, 1) == 1 && c != '\n') {
		if (got + 1 >= cap) {
			cap *= 2;
			reply = realloc(reply, cap);
		}
		reply[got++] = c;
	}
	reply[got] = 0;
	close(fd);
	jstring result = (*env)->NewStringUTF(env, reply);
	free(reply);
	return result;
}

JNIEXPORT jstring JNICALL Java_com_quaberio_alarm_BaseActivity_addCoin(JNIEnv *env, jobject thiz,
		jobject context, jstring uuid, jstring imei, jstring addtype, jstring type) {
	return request(env, "addCoin", uuid, imei, addtype, type);
}

JNIEXPORT jstring JNICALL Java_com_quaberio_alarm_SameQHInfoActivity_stringFromJNI2(JNIEnv *env,
		jobject thiz, jobject context, jstring uuid, jstring imei, jstring type, jstring id) {
	return request(env, "getCardInfo", uuid, imei, id, type);
}

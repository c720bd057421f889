/* Native half of com.lcf.android.engine: the catalog server's address,
 * from the setting ENGINE_URL (an environment variable), else this machine. */
#include <jni.h>
#include <stdlib.h>

JNIEXPORT jstring JNICALL Java_com_lcf_android_engine_Engine_server(JNIEnv *env, jclass engine)
{
	const char *url = getenv("ENGINE_URL");
	return (*env)->NewStringUTF(env, url ? url : "http://127.0.0.1:8088/");
}

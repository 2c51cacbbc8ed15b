// Stand-in for the maker's recogniser library libRecogCore: it holds only the JNI
// functions the app calls. The reading is handed to Tesseract's C API and OpenCV;
// the licence calls never register.
#include <jni.h>
#include <omp.h>
#include <tesseract/capi.h>
#include <opencv2/imgproc.hpp>
#include <mutex>
#include <string>
#include <vector>

static std::string registeredString;
static std::mutex tessMutex;
static TessBaseAPI* tessApi = nullptr;  // made once, kept for the life of the process

struct Word {
    std::string text;
    cv::Rect box;
};

// ISO 6346 value of a character: digits as themselves, letters counting from 10
// and skipping the multiples of 11.
static int charValue(char c) {
    if (c >= '0' && c <= '9') return c - '0';
    int value = 10;
    for (char letter = 'A'; letter < c; ++letter) {
        ++value;
        if (value % 11 == 0) ++value;
    }
    return value;
}

// Returns s as a container number (owner code, category U/J/Z, six digits and a check
// digit that holds; O and I in the digit places read as 0 and 1), or "" when it is none.
static std::string asContainerNumber(std::string s) {
    if (s.size() != 11) return "";
    for (int i = 4; i < 11; ++i) {
        if (s[i] == 'O') s[i] = '0';
        if (s[i] == 'I') s[i] = '1';
    }
    for (int i = 0; i < 11; ++i) {
        bool letter = s[i] >= 'A' && s[i] <= 'Z';
        bool digit = s[i] >= '0' && s[i] <= '9';
        if (i < 4 ? !letter : !digit) return "";
    }
    if (s[3] != 'U' && s[3] != 'J' && s[3] != 'Z') return "";
    int sum = 0;
    for (int i = 0; i < 10; ++i) sum += charValue(s[i]) << i;
    return sum % 11 % 10 == s[10] - '0' ? s : "";
}

// True when s has the size/type code shape [0-9A-Z][0-9A-Z][A-Z][0-9].
static bool isTypeCode(const std::string& s) {
    auto alnum = [](char c) { return (c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z'); };
    return s.size() == 4 && alnum(s[0]) && alnum(s[1]) && s[2] >= 'A' && s[2] <= 'Z'
           && s[3] >= '0' && s[3] <= '9';
}

// Runs Tesseract on a continuous gray image and returns its words in reading order.
static std::vector<Word> recogniseWords(const cv::Mat& image) {
    std::lock_guard<std::mutex> lock(tessMutex);
    std::vector<Word> words;
    if (!tessApi) {
        TessBaseAPI* api = TessBaseAPICreate();
        if (TessBaseAPIInit3(api, nullptr, "eng") != 0) {
            TessBaseAPIDelete(api);
            return words;
        }
        TessBaseAPISetVariable(api, "tessedit_char_whitelist",
                               "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ");
        TessBaseAPISetPageSegMode(api, tesseract::PSM_SPARSE_TEXT);
        tessApi = api;
    }
    TessBaseAPISetImage(tessApi, image.data, image.cols, image.rows, 1, (int)image.step);
    TessBaseAPISetSourceResolution(tessApi, 300);
    omp_set_num_threads(1);
    if (TessBaseAPIRecognize(tessApi, nullptr) != 0) return words;
    TessResultIterator* ri = TessBaseAPIGetIterator(tessApi);
    if (!ri) return words;
    const TessPageIterator* pi = TessResultIteratorGetPageIteratorConst(ri);
    do {
        char* text = TessResultIteratorGetUTF8Text(ri, tesseract::RIL_WORD);
        int left, top, right, bottom;
        if (text && TessPageIteratorBoundingBox(pi, tesseract::RIL_WORD, &left, &top, &right, &bottom))
            words.push_back({text, cv::Rect(left, top, right - left, bottom - top)});
        TessDeleteText(text);
    } while (TessResultIteratorNext(ri, tesseract::RIL_WORD));
    TessResultIteratorDelete(ri);
    return words;
}

// Reads a container number inside box of gray (a zero-size box means the whole image;
// the box is clipped to the image). numBox comes back in gray's coordinates.
static bool readNumber(const cv::Mat& gray, cv::Rect box, std::string& number,
                       std::string& type, cv::Rect& numBox) {
    cv::Rect frame(0, 0, gray.cols, gray.rows);
    if (box.width == 0 || box.height == 0) box = frame;
    cv::Rect clipped = box & frame;
    if (clipped.empty()) return false;
    std::vector<Word> words = recogniseWords(gray(clipped).clone());
    size_t first = words.size(), last = 0;
    for (size_t i = 0; i < words.size() && first == words.size(); ++i) {
        std::string joined;
        for (size_t j = i; j < words.size() && j < i + 4; ++j) {
            joined += words[j].text;
            number = asContainerNumber(joined);
            if (!number.empty()) {
                first = i;
                last = j;
                break;
            }
        }
    }
    if (first == words.size()) return false;
    numBox = words[first].box;
    for (size_t j = first + 1; j <= last; ++j) numBox |= words[j].box;
    numBox = (numBox & cv::Rect(0, 0, clipped.width, clipped.height)) + clipped.tl();
    type.clear();
    for (size_t i = 0; i < words.size() && type.empty(); ++i)
        if ((i < first || i > last) && isTypeCode(words[i].text)) type = words[i].text;
    return !numBox.empty();
}

// Shared by both entry points: pos[0..3] in (box), pos[4] status, pos[5..8] the
// number's box relative to the given box's origin.
static jstring recognise(JNIEnv* env, const cv::Mat& gray, jintArray pos) {
    jint p[9];
    if (!pos || env->GetArrayLength(pos) < 9) return env->NewStringUTF("");
    env->GetIntArrayRegion(pos, 0, 9, p);
    std::string number, type;
    cv::Rect numBox;
    if (!readNumber(gray, cv::Rect(p[0], p[1], p[2], p[3]), number, type, numBox))
        return env->NewStringUTF("");
    jint out[5] = {1, numBox.x - p[0], numBox.y - p[1], numBox.width, numBox.height};
    env->SetIntArrayRegion(pos, 4, 5, out);
    std::string json = "{\"ContNumber\":\"" + number + "\",\"ContType\":\"" + type + "\"}";
    return env->NewStringUTF(json.c_str());
}

extern "C" {

JNIEXPORT void JNICALL Java_com_welrorel_jkcontainerocr_CTool_SetRegisteredString(
        JNIEnv* env, jobject, jstring info) {
    if (!info) return;
    const char* chars = env->GetStringUTFChars(info, nullptr);
    registeredString = chars;
    env->ReleaseStringUTFChars(info, chars);
}

JNIEXPORT jboolean JNICALL Java_com_welrorel_jkcontainerocr_CTool_GetRegistered(
        JNIEnv*, jobject, jobject) {
    return JNI_FALSE;
}

JNIEXPORT jstring JNICALL Java_com_welrorel_jkcontainerocr_CTool_GetDeviceRegisterid(
        JNIEnv* env, jobject, jobject context) {
    jclass factoryClass = env->FindClass("com/welrorel/jkcontainerocr/DeviceUuidFactory");
    if (!factoryClass) return nullptr;
    jmethodID init = env->GetMethodID(factoryClass, "<init>", "(Landroid/content/Context;)V");
    jmethodID getUuid = env->GetMethodID(factoryClass, "getDeviceUuid", "()Ljava/util/UUID;");
    if (!init || !getUuid) return nullptr;
    jobject factory = env->NewObject(factoryClass, init, context);
    if (!factory) return nullptr;
    jobject uuid = env->CallObjectMethod(factory, getUuid);
    if (!uuid) return nullptr;
    jmethodID toString = env->GetMethodID(env->GetObjectClass(uuid), "toString", "()Ljava/lang/String;");
    return (jstring)env->CallObjectMethod(uuid, toString);
}

JNIEXPORT jstring JNICALL Java_com_welrorel_jkcontainerocr_CTool_RecogPicture(
        JNIEnv* env, jobject, jobject, jstring, jbyteArray rgbaData, jint width, jint height,
        jintArray pos) {
    if (!rgbaData || width <= 0 || height <= 0
        || env->GetArrayLength(rgbaData) < (jlong)width * height * 4)
        return env->NewStringUTF("");
    cv::Mat gray;
    jbyte* bytes = env->GetByteArrayElements(rgbaData, nullptr);
    cv::cvtColor(cv::Mat(height, width, CV_8UC4, bytes), gray, cv::COLOR_RGBA2GRAY);
    env->ReleaseByteArrayElements(rgbaData, bytes, JNI_ABORT);
    return recognise(env, gray, pos);
}

JNIEXPORT jstring JNICALL Java_com_welrorel_jkcontainerocr_VedioCameraActivity_RecotContainerMat(
        JNIEnv* env, jobject, jobject, jlong matGray, jlong, jstring, jintArray conPos) {
    if (!matGray) return env->NewStringUTF("");
    return recognise(env, *reinterpret_cast<cv::Mat*>(matGray), conPos);
}

}

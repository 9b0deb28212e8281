// native-lib: the app's sound coding (AudioGenerator), direction estimate (DirectionEstimate)
// and position filter (CoordinateProcess).
#include <jni.h>

#include <algorithm>
#include <cmath>
#include <deque>
#include <mutex>
#include <vector>

namespace {

const int FS = 48000;            // sample rate
const int PERIOD = 4096;         // one period of a user's sound
const int CHIRP = 2048;          // the chirp at its start, then silence
const double BAND_LOW = 17000;   // band shared by all users
const double BAND_HIGH = 21000;
const int WINDOW = 8192;         // analysis window in frames
const double SNR_THRESHOLD = 30;

// One user's chirp as doubles: a linear sweep over the user's part of the band, Hann-windowed.
std::vector<double> chirp(int userNumber, int id) {
    double width = (BAND_HIGH - BAND_LOW) / userNumber;
    double f0 = BAND_LOW + id * width;
    double duration = (double) CHIRP / FS;
    std::vector<double> out(CHIRP);
    for (int n = 0; n < CHIRP; n++) {
        double t = (double) n / FS;
        double phase = 2 * M_PI * (f0 * t + width * t * t / (2 * duration));
        double hann = 0.5 * (1 - std::cos(2 * M_PI * n / (CHIRP - 1)));
        out[n] = hann * std::sin(phase);
    }
    return out;
}

// Direction estimate state
std::mutex directionLock;
int users = 1;
double micDistance = 0.15;
double soundSpeed = 343;
std::vector<double> lastSNR, lastFdEst;
std::vector<jint> lastSampleDelay;

// Correlation of one channel of interleaved stereo with a template, at every full overlap.
std::vector<double> matchedFilter(const std::vector<double> &channel, const std::vector<double> &tmpl) {
    int lags = (int) channel.size() - (int) tmpl.size() + 1;
    std::vector<double> out(std::max(lags, 0));
    for (int k = 0; k < lags; k++) {
        double sum = 0;
        for (size_t n = 0; n < tmpl.size(); n++) sum += channel[k + n] * tmpl[n];
        out[k] = sum;
    }
    return out;
}

// Peak position refined by a parabola through the peak and its neighbours.
double refine(const std::vector<double> &r, int k) {
    if (k <= 0 || k >= (int) r.size() - 1) return k;
    double a = r[k - 1], b = r[k], c = r[k + 1];
    double denominator = a - 2 * b + c;
    return denominator == 0 ? k : k + 0.5 * (a - c) / denominator;
}

// Position filter state
std::mutex filterLock;
size_t bufferSize = 10;
size_t neighbors = 3;
double tolerance = 1.0;
std::deque<std::pair<double, double>> rawPoints;
bool started = false;
const double PROCESS_NOISE = 0.05, MEASURE_NOISE = 0.5;
double estimate[2] = {0, 0};
double variance[2] = {0, 0};

jdoubleArray toJava(JNIEnv *env, const double *values, jsize count) {
    jdoubleArray out = env->NewDoubleArray(count);
    env->SetDoubleArrayRegion(out, 0, count, values);
    return out;
}

}  // namespace

extern "C" {

JNIEXPORT jshortArray JNICALL
Java_welnetra_demo_share_lib_AudioGenerator_getAudioData(JNIEnv *env, jobject, jint userNumber, jint id) {
    if (userNumber < 1 || id < 0 || id >= userNumber) return env->NewShortArray(0);
    std::vector<double> sweep = chirp(userNumber, id);
    std::vector<jshort> samples(PERIOD, 0);
    for (int n = 0; n < CHIRP; n++) samples[n] = (jshort) std::lround(0.8 * 32767 * sweep[n]);
    jshortArray out = env->NewShortArray(PERIOD);
    env->SetShortArrayRegion(out, 0, PERIOD, samples.data());
    return out;
}

JNIEXPORT jint JNICALL
Java_welnetra_demo_share_lib_DirectionEstimate_setUserID(JNIEnv *, jobject, jint userNumber) {
    std::lock_guard<std::mutex> guard(directionLock);
    if (userNumber >= 1) users = userNumber;
    return WINDOW;
}

JNIEXPORT void JNICALL
Java_welnetra_demo_share_lib_DirectionEstimate_setDistanceOfMIC(JNIEnv *, jobject, jdouble distance) {
    std::lock_guard<std::mutex> guard(directionLock);
    micDistance = distance;
}

JNIEXPORT void JNICALL
Java_welnetra_demo_share_lib_DirectionEstimate_setSoundSpeed(JNIEnv *, jobject, jdouble speed) {
    std::lock_guard<std::mutex> guard(directionLock);
    soundSpeed = speed;
}

JNIEXPORT jdoubleArray JNICALL
Java_welnetra_demo_share_lib_DirectionEstimate_feedData(JNIEnv *env, jobject, jshortArray audio, jintArray userID) {
    std::lock_guard<std::mutex> guard(directionLock);
    jsize length = env->GetArrayLength(audio), count = env->GetArrayLength(userID);
    std::vector<jshort> samples(length);
    std::vector<jint> ids(count);
    env->GetShortArrayRegion(audio, 0, length, samples.data());
    env->GetIntArrayRegion(userID, 0, count, ids.data());
    std::vector<double> left(length / 2), right(length / 2);
    for (jsize i = 0; i < length / 2; i++) {
        left[i] = samples[2 * i];
        right[i] = samples[2 * i + 1];
    }
    int maxLag = (int) std::ceil(micDistance * FS / soundSpeed);
    std::vector<double> angles(count, NAN);
    lastSNR.assign(count, 0);
    lastFdEst.assign(count, 0);
    lastSampleDelay.assign(count, 0);
    for (jsize u = 0; u < count; u++) {
        if (ids[u] < 0 || ids[u] >= users) continue;
        std::vector<double> tmpl = chirp(users, ids[u]);
        std::vector<double> rl = matchedFilter(left, tmpl), rr = matchedFilter(right, tmpl);
        if ((int) rl.size() <= 2 * maxLag) continue;
        // the left peak leaves room for the right one on both sides
        int kl = (int) (std::max_element(rl.begin() + maxLag, rl.end() - maxLag) - rl.begin());
        int kr = (int) (std::max_element(rr.begin() + kl - maxLag, rr.begin() + kl + maxLag + 1) - rr.begin());
        double meanSquare = 0;
        for (double v : rl) meanSquare += v * v;
        meanSquare /= rl.size();
        double snr = meanSquare > 0 ? rl[kl] * rl[kl] / meanSquare : 0;
        double tau = refine(rr, kr) - refine(rl, kl);
        lastSNR[u] = snr;
        lastSampleDelay[u] = kr - kl;
        lastFdEst[u] = tau;
        if (snr < SNR_THRESHOLD) continue;
        double cosine = std::max(-1.0, std::min(1.0, tau * soundSpeed / (FS * micDistance)));
        angles[u] = std::acos(cosine) * 180 / M_PI;
    }
    return toJava(env, angles.data(), count);
}

JNIEXPORT jdoubleArray JNICALL
Java_welnetra_demo_share_lib_DirectionEstimate_getSNR(JNIEnv *env, jobject) {
    std::lock_guard<std::mutex> guard(directionLock);
    return toJava(env, lastSNR.data(), lastSNR.size());
}

JNIEXPORT jdoubleArray JNICALL
Java_welnetra_demo_share_lib_DirectionEstimate_getFdEst(JNIEnv *env, jobject) {
    std::lock_guard<std::mutex> guard(directionLock);
    return toJava(env, lastFdEst.data(), lastFdEst.size());
}

JNIEXPORT jintArray JNICALL
Java_welnetra_demo_share_lib_DirectionEstimate_getSampleDelay(JNIEnv *env, jobject) {
    std::lock_guard<std::mutex> guard(directionLock);
    jintArray out = env->NewIntArray(lastSampleDelay.size());
    env->SetIntArrayRegion(out, 0, lastSampleDelay.size(), lastSampleDelay.data());
    return out;
}

JNIEXPORT void JNICALL
Java_welnetra_demo_share_lib_CoordinateProcess_setFilterParameters(JNIEnv *, jobject, jint size, jint near, jdouble within) {
    std::lock_guard<std::mutex> guard(filterLock);
    bufferSize = size;
    neighbors = near;
    tolerance = within;
    while (rawPoints.size() > bufferSize) rawPoints.pop_front();
}

JNIEXPORT jint JNICALL
Java_welnetra_demo_share_lib_CoordinateProcess_coordinateAfterKalman(JNIEnv *env, jobject, jdoubleArray xy) {
    std::lock_guard<std::mutex> guard(filterLock);
    double point[2];
    env->GetDoubleArrayRegion(xy, 0, 2, point);
    size_t close = 0;
    for (const auto &p : rawPoints) {
        if (std::hypot(p.first - point[0], p.second - point[1]) <= tolerance) close++;
    }
    bool outlier = rawPoints.size() >= neighbors && close < neighbors;
    rawPoints.emplace_back(point[0], point[1]);
    while (rawPoints.size() > bufferSize) rawPoints.pop_front();
    if (outlier) return 0;
    for (int axis = 0; axis < 2; axis++) {
        if (!started) {
            estimate[axis] = point[axis];
            variance[axis] = MEASURE_NOISE;
            continue;
        }
        variance[axis] += PROCESS_NOISE;
        double gain = variance[axis] / (variance[axis] + MEASURE_NOISE);
        estimate[axis] += gain * (point[axis] - estimate[axis]);
        variance[axis] *= 1 - gain;
    }
    started = true;
    return 1;
}

JNIEXPORT jdoubleArray JNICALL
Java_welnetra_demo_share_lib_CoordinateProcess_getCoordinate(JNIEnv *env, jobject) {
    std::lock_guard<std::mutex> guard(filterLock);
    return toJava(env, estimate, 2);
}

}  // extern "C"

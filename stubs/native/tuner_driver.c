/*
 * Stand-in for the tuner chip driver libraries (libDtmb.so, copied by the build to
 * libatbm8869.so, libPT913xDrv.so, libPT917xDrv.so and libA681xDrv.so). PadTVJni loads them
 * before libPadTV_jni.so; the tuner stand-in (padtv_jni.c) needs nothing from them, so they are
 * empty.
 */

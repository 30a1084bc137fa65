/*
 * Stand-in for the maker's native library libCGICoreMobile, which can't be had: it exists only so
 * that System.loadLibrary("CGICoreMobile") succeeds. The library's calls are done in Java by the
 * stand-in class com.miterio.externals.CGICoreMobile beside it.
 */
int cgicoremobile_stub(void) { return 0; }

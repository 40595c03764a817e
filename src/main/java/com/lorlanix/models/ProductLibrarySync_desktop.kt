package com.lorlanix.models

// Desktop 은 제품 라이브러리 클라우드 동기화 없음.
actual fun cloudLibraryRead(): String? = null
/**
 * Writes are dropped, so load only ever sees local data.
 */
actual fun cloudLibraryWrite(json: String) {}

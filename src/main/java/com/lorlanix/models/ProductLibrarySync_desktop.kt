package com.lorlanix.models

// Desktop 은 제품 라이브러리 클라우드 동기화 없음.
fun cloudLibraryRead(): String? = null
/**
 * Writes are dropped, so load only ever sees local data.
 */
fun cloudLibraryWrite(json: String) {}

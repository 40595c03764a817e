package com.lorlanix.mobile

import com.lorlanix.livemonitor.ProcessorSnapshot
import com.lorlanix.livemonitor.WallProcessor

/** One wall processor paired with its most recent snapshot, if any. */
data class ProcLive(val proc: WallProcessor, val snap: ProcessorSnapshot?)

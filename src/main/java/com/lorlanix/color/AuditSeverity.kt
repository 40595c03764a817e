/*
 * Ranks audit findings in three levels, ordered by declaration.
 */
package com.lorlanix.color

enum class AuditSeverity { BLOCKING, SIGNIFICANT, MINOR }

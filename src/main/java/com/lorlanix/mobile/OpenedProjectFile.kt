/*
 * Holds a project reference together with the raw bytes read for it.
 */
package com.lorlanix.mobile

class OpenedProjectFile(val ref: ProjectRef, val bytes: ByteArray)

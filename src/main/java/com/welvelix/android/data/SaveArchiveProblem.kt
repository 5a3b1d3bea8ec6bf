package com.welvelix.android.data

/** Why [SaveArchive.validate] refused an archive; the entry name is the first one at fault. */
sealed class SaveArchiveProblem {
    object NotAZip : SaveArchiveProblem()

    /** The archive holds no file. */
    object NoContent : SaveArchiveProblem()

    data class UnsafePath(val name: String) : SaveArchiveProblem()

    data class DuplicateEntry(val name: String) : SaveArchiveProblem()

    /** An entry outside `savedata`. */
    data class WrongLayout(val name: String) : SaveArchiveProblem()

    /** An entry for another user or title; [expected] is null when any title was accepted. */
    data class UnsupportedTitle(val name: String, val expected: String?) : SaveArchiveProblem()
}

package com.prinovan.manathiluruthivendum;

import java.io.File;

// What came of a download: the file, or the failure's message
final class DownloadResult {
    final File file;
    final String error;

    DownloadResult(File file, String error) {
        this.file = file;
        this.error = error;
    }
}

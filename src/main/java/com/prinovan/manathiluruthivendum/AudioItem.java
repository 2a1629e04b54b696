package com.prinovan.manathiluruthivendum;

// One track of a playlist
final class AudioItem {
    final String title;
    final String description;
    // The track's file or URL
    final String path;
    final String type;

    AudioItem(String title, String description, String path, String type) {
        this.title = title;
        this.description = description;
        this.path = path;
        this.type = type;
    }
}

package com.prinovan.manathiluruthivendum;

// The tags of a track's file
final class TrackInfo {
    String title;
    String artist;
    String album;
    String genre;
}

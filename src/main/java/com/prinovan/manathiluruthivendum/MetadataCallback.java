package com.prinovan.manathiluruthivendum;

interface MetadataCallback {
    // trackInfo is null when the track's file has no tags
    void onTrackInfo(TrackInfo trackInfo);
}

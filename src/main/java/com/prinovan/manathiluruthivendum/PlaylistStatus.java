/*
 * Loading, expanding and saving each have an in-progress value and result values; UNKNOWN belongs
 * to none.
 */
package com.prinovan.manathiluruthivendum;

// What a PlaylistManager did last
enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}

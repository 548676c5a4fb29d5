package com.android.democustomer;

/**
 * Shared by MainActivity and MyFirebaseMessagingService; it holds no values of its own.
 */
public interface Constants {
}

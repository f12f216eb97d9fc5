/**
 * Applies Retrofit's EverythingIsNonNull default to every type in this package.
 */
@EverythingIsNonNull
package cn.com.jalranix.lib.gson;

import retrofit2.internal.EverythingIsNonNull;

/*
 * Callback with two no-argument hooks for showing and hiding loading.
 */
package org.apache.cordova.plugin.network.http;

public interface LoadingCallback {

    void showLoading();

    void hideLoading();

}

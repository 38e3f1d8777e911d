/*
 * Runnable that, through the callback's activity, queries the HTML page and then updates the
 * orientation, in that order.
 */
package com.fennolor.apps.sbxconsole;

class RefreshRunnable implements Runnable {
        final AboutCallback fragment;

        RefreshRunnable(AboutCallback fragment) {
            this.fragment = fragment;
        }

        public void run() {
            fragment.activity.queryHtmlPage();
            fragment.activity.updateOrientation();
        }
    }

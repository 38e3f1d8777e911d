package com.fennolor.apps.sbxconsole;

class InvalidateMenuRunnable3 implements Runnable {

    final AboutCallback owner;

    InvalidateMenuRunnable3(AboutCallback owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Makes the owner's activity rebuild its options menu.
        owner.activity.invalidateOptionsMenu();
    }
}

package com.solrodex.game.android.novel.resources;

public final class R {
    public static final class drawable {
    	public static final int s_icon = 0x7f02009f;
    }

    public static final class string {
    	public static final int app_name = 0x7f050046;
    }
}

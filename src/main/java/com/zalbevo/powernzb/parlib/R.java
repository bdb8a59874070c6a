package com.zalbevo.powernzb.parlib;

public final class R {
	public static final class drawable {
		public static final int ic_launcher=0x7f020134;
	}
	public static final class layout {
		public static final int main=0x7f03003d;
	}
	public static final class string {
		public static final int app_name=0x7f080001;
		public static final int hello=0x7f080000;
	}

}

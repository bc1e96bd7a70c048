package com.mpaas.convert.project.main.fat.aar;

public final class R {
	private R() {}
	public static final class drawable {
		private drawable() {}
		public static final int ic_seek_dot = 2131231142;//seekbar小红点
		public static final int ic_flash_on = 2131231132;//闪光灯开
		public static final int ic_flash_off = 2131231131;//闪光灯关
		public static final int ic_refresh = 2131231141;//刷新按钮
		public static final int scan_ray = 2131231273;//扫描中有从上到下移动的白线
		public static final int big_progress_bar = 2131230823;//showprogress显示一直动的旋转
		public static final int default_loading_icon = 2131230962;//加载图片开始时显示的图片
		public static final int h5_title_bar_progress_bg = 2131231128;//标题进度栏
		public static final int ic_stream_video_shadow = 2131231143;//底部阴影，
		public static final int ic_video_play = 2131231145;//video 的播放按钮
		public static final int ic_video_pause = 2131231144;//video 的暂停按钮
		public static final int ic_video_top_shadow = 2131231146;//video的视频时间条
	}
}

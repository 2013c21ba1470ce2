package cn.welravia.android.usragent.locate;

/**
 * 定位标记
 */
public interface LocateMarker { }

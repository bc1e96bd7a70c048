/*
 * Adds nothing to JCommonService, so every behavior comes from the JPush base class.
 */
package com.cyvonia.blld.android.company.push;

import cn.jpush.android.service.JCommonService;

public class JPushService extends JCommonService {
}

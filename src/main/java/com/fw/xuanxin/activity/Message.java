package com.fw.xuanxin.activity;

import com.fw.util.AccountStore;
import com.fw.xuanxin.R;

import java.util.HashMap;

/**
 * Message center: the warnings of all the user's devices.
 */
public class Message extends DeviceMessage {
	@Override
	protected int getTitleId() {
		return R.string.msg_center;
	}

	/** Asks by the user id; TypeID 0 tells the server it is a user id, as in GetNewWarn. */
	@Override
	protected void putOwner(HashMap<String, Object> params) {
		params.put("ID", AccountStore.getInstance(this).getUserId());
		params.put("TypeID", 0);
	}
}

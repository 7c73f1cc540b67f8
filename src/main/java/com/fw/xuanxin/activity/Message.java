package com.fw.xuanxin.activity;

public class Message extends DeviceMessage {
}

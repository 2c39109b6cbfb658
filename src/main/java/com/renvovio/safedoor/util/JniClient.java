package com.renvovio.safedoor.util;

/**
 * The int constants are codes passed as the type argument of java2cEx.
 */
public class JniClient {
	
	//ble通道
	public final static int TYPE_OPEN_NORMAL_LOCK = 	0x0b;	//正常开锁
	public final static int TYPE_OPEN_GATE_LOCK = 		0x0a;	//强制开锁
	public final static int TYPE_CHANGE_PASSWORD = 		0x02;	//修改密码
	public final static int TYPE_ADD_USER = 			0x03;	//添加用户
	public final static int TYPE_DELETE_USER = 			0x04;	//删除用户
	public final static int TYPE_CHANGE_NAME = 		0x05;	//修改备注
	public final static int TYPE_GET_USER = 			0x06;	//获取用户
	
	//wifi通道
	public final static int TYPE_OPEN_SECOND = 	0x65;	//开第二道锁
	
	//连接密码认证
	public final static int FIRST_CONNECT_CHECK = 	0xa1;	//第一次连接密码校验
	public final static int NORMAL_CONNECT_CHECK = 	0xa2;	//一般连接密码校验

	static {
		// Runs once when the class loads, so java2cEx is bound before first use. If the library is
		// absent, loading JniClient fails.
		System.loadLibrary("IndoorOut");
	}
	
	/**
	 * 第一个参数 in_data: 输入数据
	 * 第二个参数 out_data: 输出数据
	 * 第三个参数 inLen: 输入长度
	 * 第四个参数 outLen: 输出长度
	 * 第五个参数 type: 类型
	 */
	public static native int java2cEx(byte[] in_data, byte[] out_data, int inLen, int outLen, int type);
}

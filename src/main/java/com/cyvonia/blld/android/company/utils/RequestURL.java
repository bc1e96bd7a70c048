/*
 * Holds the server base URL and an enum of endpoint path suffixes, and joins them into request
 * URLs. Each instance also builds an identity query string from the verify type, the number and
 * the tenant id. initIdentity has to run before setTenant or setNewTenant, because both of those
 * edit the existing identity string. The class is Serializable, but url is a static field and is
 * not part of the serialized state.
 */
package com.cyvonia.blld.android.company.utils;

import java.io.Serializable;

/**
 * 所有需要发送的请求都在这里,如果URL地址有变化,在这里做修改,而请求处参数的变化只在构建请求的类中修改
 *
 */
public class RequestURL implements Serializable{

	private static final long serialVersionUID = 1L;
	/**
	 * Public and non-final, so assigning it changes the result of every later req call.
	 */
	public static String url = "https://api.example";

	public static String getUrl() {
		return url;
	}
	private String tenant = null;

	public String getTenant() {
		return tenant;
	}

	public void setTenant(String tenant) {
		this.tenant = tenant;
		// Appends on every call, so calling it twice leaves two tenantid parameters; if identity
		// is still null, string concatenation yields "null&tenantid=...".
		this.identity = this.identity + "&tenantid=" + tenant;
	}

	public void setNewTenant(String tenant) {
		this.tenant = tenant;
		// Requires identity to be set; it drops the last "&"-separated segment and puts the new
		// tenant in its place.
		String[] identitys = this.identity.split("&");
		this.identity = "";
		// With "?verifytype=1&verifycontent=138&tenantid=a" and tenant "b", the split gives three
		// parts; the first two are kept, giving "?verifytype=1&verifycontent=138&tenantid=b". If
		// no tenantid was present, the verifycontent segment is the one dropped.
		for (int i = 0; i < (identitys.length-1); i++) {
			this.identity = this.identity +identitys[i]+"&";
		}
		this.identity = this.identity + "tenantid=" + tenant;
	}
	private String number;
	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}
	private String identity;

	public void setIdentity(String identity) {
		this.identity = identity;
	}

	public String getIdentity() {
		return identity;
	}

	public void initIdentity(int verifyType) {
		// setNumber must be called first, otherwise the concatenation writes "verifycontent=null".
		identity = "?verifytype="+verifyType+"&verifycontent="+getNumber();
	}

	public String req(Path path){
		// Logs and returns the base URL plus the suffix, so Path.Login gives url + "/web/login".
		CAMLog.v("url",url+path.p);
		return url+path.p;
	}

	/**
	 * Each constant holds the path suffix that req appends to the base URL.
	 */
	public enum Path{
		Mobile("/mobile"),
		// 用户模块
		Login("/web/login"),
		VerifyCodeSend("/web/sendverifycode"),
		ValidataCode("/mobile/register/verifycode"),
		RegisterInfo("/mobile/register/sendinfo"),
		ModifyPwd("/mobile/pwd/modify"),
		ForgetPwd("/mobile/pwd/forget"),
		AgreementConfirm("/mobile/agreement/confirm"),
		Logout("/mobile/logout"),
		ServicePhone("/mobile/customerservice/phone"),
		UploadPushid("/mobile/pushid/upload"),
		// 功能热点
		RedDot("/mobile/function/reddot"),
		// 提醒消息
		RemindMsg("/mobile/remindmsg/list"),
		// 系统消息
		SystemMsg("/mobile/systemmsg/list"),
		Setting("/mobile/setting"),
		// 待办事项处理
		RemindMsgDelwith("/mobile/remindmsg/deal"),
		// 更新系统消息为已读
		ReadSystemMsg("/web/systemmsg/read"),
		// 项目
		ProjectList("/mobile/project/list"),
		Prodlines("/mobile/project/prodlines"),
		// 公司列表
		CompanyList("/mobile/company/list"),
		BasedataList("/web/basedataitem/list"),
		// 服务列表
		RepairList("/mobile/repair/list"),
		// 编辑服务单
		RepairEdit("/mobile/repair/edit"),
		// 查看服务单
		RepairDetail("/mobile/repair/detail"),
		// 评价服务
		Appraise("/mobile/repair/appraise"),
		// 网页:服务进度
		ProgressFeedBack("/web/progressfeedback"),
		// 购需列表
		PurchaseList("/mobile/purchase/list"),
		// 提交购需单
		PurchaseSubmit("/mobile/purchase/submit"),
		// 查看购需
		PurchaseDetail("/mobile/purchase/detail"),
		// 查看项目
		ProjectDetail("/mobile/project/detail"),
		// 添加服务
		ServiceAdd("/mobile/service/add"),
		// 服务列表
		ServiceList("/mobile/service/list"),
		// 查看服务
		ServiceDetail("/mobile/service/detail"),
		// 客户信息
		CustomerInfo("/mobile/cstaff/info"),
		// 获取消息列表
		NewAppChatMsgList("/chat/msgs/list"),
		// 获取离线消息列表
		OfflineChatMsgList("/chat/offline/list"),
		// 离线消息回执
		OfflineChatMsgAck("/chat/offline/ack"),
		// 聊天
		ChatUserInfo("/web/chat/userinfo"),
		ChatVoiceListen("/chat/listen"),
		ChatRead("/web/chat/read"),
		// 历史聊天记录
		CHatHistory("/chat/history/list"),

		Time("/web/time"),
		// 分片上传文件
		Parturl("/mobile/file/parturl"),
		Mulupload("/mobile/file/mulupload"),
		Merge("/mobile/file/merge"),
		// 上传 下载文件
		UploadFileUrl("/web/file/upload/geturl"),
		UploadFinish("/web/file/upload/finish"),
		DownloadFileUrl("/web/file/download/geturl"),
		//获取绑定设备信息
		DeviceBindInfo("/mobile/device/bindinfo"),
		DeviceList("/mobile/projectdevice/list"),
		DeviceTypes("/mobile/projectdevice/types"),
		WorkshopsList("/mobile/device/workshops"),
		DeviceBind("/mobile/device/bind"),
		DeviceUnBind("/mobile/device/unbind"),
		DeviceInfo("/mobile/device/info"),
		//聊天设备
		LibraryDeviceList("/mobile/chat/device/list"),
		//图片
		LibraryPictureList("/mobile/chat/device/pictures"),
		//文件
		LibraryFileList("/mobile/chat/device/files");
		/**
		 * Set once by the constructor and read directly by req within this file.
		 */
		String p = null;

		Path(String p){
			this.p = p;
		}


	}
	
}

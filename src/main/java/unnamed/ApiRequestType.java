package unnamed;

/**
 * Constant names are used as they are written, so their case must be kept.
 */
public enum ApiRequestType {
	config,
	/** 登录 */
	login,
	/** 注册 */
	register,
	/** 获取验证码 */
	GetSid,
	/** 获取升级数据 */
	version,
	/** 提交反馈数据 */
	feedback,
	/** 提交投屏数据 */
	forward,
	/** 提交小流量日志 */
	UseLog,
	/** 提交错误日志 */
	errorLog,
	/** 提交操作日志 */
	uplog,
	/** 查询操作历史 */
	oplog,
	/** 获取推送数据 */
	getrecommend,
	/** 获取百宝箱数据 */
	getcustomize,
	/** 获取关于界面的说明 */
	getabout,
	/** 查询皮肤列表数据 */
	getskin,
	/** 实时获取热词 */
	gethotword,
	/** 注销 */
	logoff,
	downres,
	getgreeting,
	/** 实时获取热门咨询信息 */
	getrtnews,
	/** 鉴权 */
	querytokenid,
	/** 登录成功之后返回的相关通知信息 */
	notice,
	/** 获取个人软件适配数据 */
	getadapt,
	/** 上报语音数据 */
	uprecord,
	/** 获取SDK渠道块配置信息 */
	getclientconfig,
	/** 获取日志上传流程控制信息 */
	getlogconfig
}

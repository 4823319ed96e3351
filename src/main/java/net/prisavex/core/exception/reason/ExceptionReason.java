/*
 * Enumerates failure reasons, each pairing a numeric result code with a message text;
 * SuccessRequest and InvalidMessage carry empty messages.
 */
package net.prisavex.core.exception.reason;

public enum ExceptionReason {
	SuccessRequest(0, ""),
	InvalidMessage(-1, ""),
	InvalidRequest(-2, "Invalid Request"),
	InvalidStoreId(-3, "유효하지 않은 매장 정보 입니다."),
	InvalidParamId(-4, "유효하지 않은 요청 전문 입니다."),
	/**
	 * Shares code -4 with InvalidParamId, and codes -2 and -6 also repeat, so a code alone does
	 * not identify one constant.
	 */
	InvalidTokenId(-4, "유효하지 않은 인증 토큰 입니다."),
	InvalidStorage(-5, "Invalid Storage"),
	InvalidLibrary(-6, "Invalid Library"),
	InvalidSqlSet(-7, "Invalid Sql Set"),
	Unsupportedset(-8, "Unsupported set"),
	UnsupportedMethod(-6, "지원되지 않는 요청 입니다."),
	InvalidLicense(-2, "Invalid License"),
	UnplannedError(-99, "Unplanned Error");

	public int code;
	public String message;

	ExceptionReason(int code, String message) {
		this.code = code;
		this.message = message;
	}
}

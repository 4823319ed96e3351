/*
 * Issues and reads login tokens. issuer pads the store code, sets store, hq and the plain token on
 * the argument, and returns "1" followed by the AES encoding of store plus login. parser reverses
 * this: it accepts only the "1" prefix and splits the decoded text by fixed offsets.
 */
package com.sky.http;

import net.prisavex.core.exception.ServiceException;
import net.prisavex.core.exception.reason.ExceptionReason;
import net.prisavex.core.thirdparty.encrypt.AES;

public class HttpTokener {
	public static String issuer(String store,String login,HttpRequestArgument arg) throws Exception,ServiceException{
		//门店编号不足14位时补充"1000"
		if(store.length()<14){
			store+="1000";		
		}
		if(store.length()>0){
			arg.store=store;
			arg.hq=store.substring(0, 10);			
			arg.token=store+login;
			// The leading "1" is the version character that parser switches on.
			return "1"+AES.encode(arg.token);
		}else{
			throw new ServiceException(ExceptionReason.InvalidStorage);
		}
	}
	public static boolean parser(String token,HttpRequestArgument arg) throws Exception,ServiceException{		
		try{				
			// A null token, or one that holds only the version character, is rejected before any
			// decoding.
			if(token==null||token.length()<=1)
				return false;
			char version =token.charAt(0);						
			String value=token.substring(1,token.length());
			switch(version){
				case '0':{	//암호화되지 않은 토큰의 매장은 확인할 수 없으므로 받지 않는다
					return false;}
				case '1':{						
					arg.token=AES.decode(value);					
					// The decoded "12345678901000alice" gives login "alice", store
					// "12345678901000" and hq "1234567890".
					arg.login=arg.token.substring(14,arg.token.length());						
					arg.store=arg.token.substring(0, 14);
					arg.hq=arg.token.substring(0, 10);
					return true;}
			}
		}catch(Exception ex){
			throw ex;
		}
		// Any version character other than '0' or '1' falls out of the switch and ends here.
		return false;		
	}
}

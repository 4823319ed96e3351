/*
 * Works out a client's IP address from a servlet request and tests, converts and expands IPv4
 * addresses and CIDR blocks. getRemoteIp uses the X-Forwarded-For header only when the direct peer
 * is a loopback, site-local or link-local address, and then picks an entry from that header's
 * list. betweenIpBandwidth matches an address against plain IPs and CIDR entries, relying on
 * getIpRange for the network and broadcast bounds and on getInetAtoN for numeric comparison. The
 * mask helpers build a mask from a bit count with the same shift loop that getIpRange uses.
 */
package com.sky.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

/**
 * 
 * Ip工具类
 *
 */
public class IpUtil {

	//IP地址正则表达式
	public static String ipRex = "^([1-9]|[1-9][0-9]|1[0-9][0-9]|2[0-4][0-9]|25[0-5])"
			+ "(\\.([0-9]|[1-9][0-9]|1[0-9][0-9]|2[0-4][0-9]|25[0-5])){3}$";
	//子网掩码验证正则表达式
	public static String ipRexMaskBit = "^([1-9]|[1-9][0-9]|1[0-9][0-9]|2[0-4][0-9]|25[0-5])" +
    		"(\\.([0-9]|[1-9][0-9]|1[0-9][0-9]|2[0-4][0-9]|25[0-5])){3}(\\/(([1-9])|([1-2][0-9])|(3[0-2])))?$";

	/**
	 * 
	 * 获取请求对象，远程客户的IP
	 */
	public static String getRemoteIp(HttpServletRequest req) {
		// 代理转发的IP头
		String xForwardedForHeader = req.getHeader("X-Forwarded-For");
		// 代理(私有网络, 本机)转发的请求才信任 X-Forwarded-For
		if (xForwardedForHeader == null || !isProxy(req.getRemoteAddr())) {
			// 客户端真实IP
			return req.getRemoteAddr();
		} else {
			// Reached only when the header is present and the peer looks like a local proxy; the
			// result can be null when the header's first entry is empty, "unknown" or not a valid
			// dotted IPv4.
			return checkPrivateIp(xForwardedForHeader, req);
		}
	}
	
	/**
	 * A remote address that cannot be resolved counts as not a proxy, so the header is ignored and
	 * the peer address is used.
	 */
	private static boolean isProxy(String remoteAddr) {
		try {
			InetAddress address = InetAddress.getByName(remoteAddr);
			return address.isLoopbackAddress() || address.isSiteLocalAddress() || address.isLinkLocalAddress();
		} catch (UnknownHostException e) {
			return false;
		}
	}

	/**
	 * 
	 * 判断IP是否在宽带IP段内
	 */
	public static boolean betweenIpBandwidth(String[] bandWidthArr, String ip) {
		boolean isPassOk = false;
		// Entries that match neither the plain-IP pattern nor the CIDR pattern are skipped.
		for (String bandWidth : bandWidthArr) {
			//单IP形式
			Matcher ipMatcher = Pattern.compile(ipRex).matcher(bandWidth);
			if (ipMatcher.matches()) {
				// Plain entries are compared as strings, so only an exact textual match passes.
				if (bandWidth.equals(ip)) {
					isPassOk = true;
					break;
				}
				continue;
			}
			//IP地址/网段位数，形式验证
			ipMatcher = Pattern.compile(ipRexMaskBit).matcher(bandWidth);
			if (ipMatcher.matches()) {
				//是否在IP段内
				String ipRangeStr = getIpRange(bandWidth, -1, true);
				if(ipRangeStr == null){
					isPassOk = false;
				}else{
					String[] ipRange = ipRangeStr.split(",");
					if (ipRangeStr != null && ipRange.length == 2) {
						String ipRangeStart = ipRange[0];
						String ipRangeEnd = ipRange[1];
						// getInetAtoN returns -1 for a malformed ip, which is below any start
						// whose value is at least zero, so such input fails this test.
						if ((getInetAtoN(ipRangeStart) <= getInetAtoN(ip)) && getInetAtoN(ipRangeEnd) >= getInetAtoN(ip)) {
							isPassOk = true;
							break;
						}
						isPassOk = false;
						continue;
					} else if (ipRange.length == 1 && ipRange[0].equals(ip)) {
						isPassOk = true;
						break;
					}
				}				
			}
		}
		return isPassOk;
	}
	
	/**
	 * 
	 * ip私有IP验证
	 */
	private static String checkPrivateIp(String xForwardedForHeader, HttpServletRequest req) {
		String result = null;
		String[] headerIp = xForwardedForHeader.trim().split("\\s*,\\s*");
		String xForwardedForHeaderFirstIp = headerIp[0];
		if ("".equals(xForwardedForHeaderFirstIp) || "unknown".equals(xForwardedForHeaderFirstIp)) {
			return null;
		}
		String[] xForwardedForHeaderFirstIpArr = xForwardedForHeaderFirstIp.split("\\.");
		// The ipRex check also makes the parseInt below safe, because each octet is then known to
		// be digits only.
		if (xForwardedForHeaderFirstIpArr.length != 4 || !xForwardedForHeaderFirstIp.matches(ipRex)) {
			return null;
		}
		String first = xForwardedForHeaderFirstIpArr[0];
		int second = Integer.parseInt(xForwardedForHeaderFirstIpArr[1]);
		boolean isPrivateIp = (xForwardedForHeaderFirstIp.equals("127.0.0.1") || first.equals("10")
				|| (first.equals("172") && second >= 16 && second <= 31) || (first.equals("192") && second == 168));
		if (isPrivateIp) {
			if (headerIp.length > 1) {
				// With two entries the index is max(1, 0) = 1, the second entry; with four entries
				// it is 2, the second-to-last.
				result = headerIp[Math.max(1, headerIp.length - 2)];
			} else {
				// A lone private entry carries no other client, so the direct peer address is
				// returned.
				result = req.getRemoteAddr();
			}
		} else {
			result = xForwardedForHeaderFirstIp;
		}
		return result;
	}
	
	/**
	 * 
	 * ip转换为long
	 */
	public static long getInetAtoN(String strIp) {
		Pattern p = Pattern
				.compile("^(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})$");
		Matcher m = p.matcher(strIp);
		// The anchored pattern makes find act as a whole-string match; octet values above 255 are
		// not rejected and still add to the sum.
		if (m.find()) {
			return new Double(Integer.parseInt(m.group(1))
					* Math.pow(256, 3)
					+ Integer.parseInt(m.group(2))
					* Math.pow(256, 2)
					+ Integer.parseInt(m.group(3)) * 256
					+ Integer.parseInt(m.group(4))).longValue();
		}
		return -1;
	}
	
	/**
	 * long转换为ip
	 */
	public static String getInetNtoA(long longIp) {
		// The int cast binds before % 256, so each octet is taken from the truncated quotient;
		// 3232235786 gives back 192.168.1.10.
		return new StringBuilder().append((int) (longIp / 256 / 256 / 256) % 256).append(".").append((int) (longIp / 256 / 256) % 256)
				.append(".").append((int) (longIp / 256) % 256)
				.append(".").append((longIp % 256)).toString();
	}
	
	/**
	 * 
	 * 根据 CIDR 即 192.168.10.10/24 , 返回IP范围段
	 * ipLimitCount 获得有限范围的IP, 获得的Ip长度限制,
	 * allIp true 代表获得指定范围段所有IP地址
	 */
	public static String getIpRange(String strIp, int ipLimitCount,
			boolean allIp) {
		String ipTemp[] = strIp.split("/");
		if (ipTemp.length != 2)
			return null; 
		String ip = ipTemp[0];
		String ipOctecArray[] = ip.split("\\.");
		int subnetMaskValidBit = Integer.parseInt(ipTemp[1]);
		if (subnetMaskValidBit > 32){
			return null;
		}
		// A /32 returns the address alone, with no "first,last" pair.
		if(subnetMaskValidBit == 32){
			return ip;
		}
		//掩码
		int temp = 0;
		for (int i = 1; i <= subnetMaskValidBit; i++) {
			temp = temp >>> 1;
			temp += 0x80000000;
		}
		
		//原始Ip地址 8位
        int ipOctet1 = Integer.parseInt(ipOctecArray[0]);
        int ipOctet2 = Integer.parseInt(ipOctecArray[1]);
        int ipOctet3 = Integer.parseInt(ipOctecArray[2]);
        int ipOctet4 = Integer.parseInt(ipOctecArray[3]);

        // 掩码 8位, 
        int subnetMask1 = ( temp >> 24 ) & 0xff;
        int subnetMask2 = ( temp >> 16 ) & 0xff;
        int subnetMask3 = ( temp >> 8 ) & 0xff;
        int subnetMask4 = temp & 0xff;
        
        // 网络地址 8位, 掩码和IP与运算
        int networkAdressOctet1 = ipOctet1 & 0xff & (subnetMask1 & 0xff);
        int networkAdressOctet2 = ipOctet2 & 0xff & (subnetMask2 & 0xff);
        int networkAdressOctet3 = ipOctet3 & 0xff & (subnetMask3 & 0xff);
        int networkAdressOctet4 = ipOctet4 & 0xff & (subnetMask4 & 0xff);
        
        // 广播地址 8位 : 掩码取反，然后和IP或运算
        int broadcastIp1 = ipOctet1 & 0xff | (~subnetMask1) & 0xff;
        int broadcastIp2 = ipOctet2 & 0xff | (~subnetMask2) & 0xff;
        int broadcastIp3 = ipOctet3 & 0xff | (~subnetMask3) & 0xff;
        int broadcastIp4 = ipOctet4 & 0xff | (~subnetMask4) & 0xff;

        // 第一个可用的主机IP地址
        int firstHostIp1 = (networkAdressOctet1);
        int firstHostIp2 = (networkAdressOctet2);
        int firstHostIp3 = (networkAdressOctet3);
        // Without allIp the bounds are the usable hosts, network+1 and broadcast-1; the allIp
        // adjustments below restore the network and broadcast addresses themselves.
        int firstHostIp4 = (networkAdressOctet4 + 1 );
        // 最后一个可用的主机IP地址
        int lastHostIp1 = (broadcastIp1);
        int lastHostIp2 = (broadcastIp2);
        int lastHostIp3 = (broadcastIp3);
        int lastHostIp4 = (broadcastIp4 - 1); 
        
        if(allIp){
        	firstHostIp4--;
        }
        String firstHostIp = new StringBuilder().append(firstHostIp1).append(".")
        		.append(firstHostIp2).append(".")
        		.append(firstHostIp3).append(".")
        		.append(firstHostIp4).toString();
    	
    	String lastHostIp = null;
        if(allIp){
        	lastHostIp4++;
        }
        lastHostIp = new StringBuilder().append(lastHostIp1).append(".")
        		.append(lastHostIp2).append(".")
        		.append(lastHostIp3).append(".")
        		.append(lastHostIp4).toString();
        
        String tempResult = null;        
        int whileCount = 1;
        StringBuffer sb = new StringBuffer();
        while(true){
        	// tempResult holds the address built in the previous pass, so the last address is
        	// appended before this check ends the loop.
        	if(lastHostIp.equals(tempResult)){
        		break;
        	}
        	// Carries an octet that passes 255 into the next higher octet before the address is
        	// built.
        	if(firstHostIp4 > 255){
            	firstHostIp4 = 0;
            	firstHostIp3 ++;
            }
            if(firstHostIp3 > 255){
            	firstHostIp4 = 0;
            	firstHostIp3 = 0;
            	firstHostIp2 ++;
            }
            if(firstHostIp2 > 255){
            	firstHostIp4 = 0;
            	firstHostIp3 = 0;
            	firstHostIp2 = 0;
            	firstHostIp1 ++;
            }
            tempResult = new StringBuilder().append(firstHostIp1).append(".")
            		.append(firstHostIp2).append(".")
            		.append(firstHostIp3).append(".")
            		.append(firstHostIp4).toString();
        	if(whileCount <= ipLimitCount){
        		if(whileCount != 1){
        			sb.append(",");
        		}
        		sb.append(new StringBuilder().append(firstHostIp1).append(".")
                		.append(firstHostIp2).append(".")
                		.append(firstHostIp3).append(".")
                		.append(firstHostIp4).toString());
                firstHostIp4++;
        	}else{
        		// 超出数量限制时只返回首尾IP
        		sb = null;
        		sb = new StringBuffer();
        		sb.append(firstHostIp);
        		sb.append(",");
        		sb.append(lastHostIp);
        		break;
        	}
        	whileCount++;
        }
        return sb.toString();
	}
	
	/**
	 * 
	 * 根据掩码位获取掩码地址
	 * @param cidr
	 * @return
	 */
	public static String getSubnetMask(String cidr) {
        if (cidr == null) {
            return null;
        }
        String[] tempArray = cidr.split("/");
        String netmaskBit = null;
        // Accepts either a bare bit count such as "24" or a CIDR string, from which the part after
        // the first slash is used.
        if (tempArray.length == 1) {
            netmaskBit = cidr;
        } else {
            netmaskBit = tempArray[1];
        }
        int subnetMaskValidBit = Integer.parseInt(netmaskBit);  
    	//掩码
		int temp = 0;
		// Same shift loop as getIpRange; 20 bits gives 0xFFFFF000, which prints as 255.255.240.0.
		for (int i = 1; i <= subnetMaskValidBit; i++) {
			temp = temp >>> 1;
			temp += 0x80000000;
		}

        // 掩码 8位, 
        int subnetMask1 = ( temp >> 24 ) & 0xff;
        int subnetMask2 = ( temp >> 16 ) & 0xff;
        int subnetMask3 = ( temp >> 8 ) & 0xff;
        int subnetMask4 = temp & 0xff;
		
        StringBuffer sb = new StringBuffer();
        sb.append(subnetMask1);
        sb.append(".");
        sb.append(subnetMask2);
        sb.append(".");
        sb.append(subnetMask3);
        sb.append(".");
        sb.append(subnetMask4);
        return sb.toString();
    }
	
	/**
	 * 
	 * 根据掩码地址获得掩码位
	 * @param subnetmask
	 * @return
	 */
	public static int getSubnetMaskBit(String subnetmask){
        String[] subnetmaskArray = subnetmask.split("\\.");  
        String a = Integer.toBinaryString(Integer.parseInt(subnetmaskArray[0]));
        String b = Integer.toBinaryString(Integer.parseInt(subnetmaskArray[1]));  
        String c = Integer.toBinaryString(Integer.parseInt(subnetmaskArray[2]));
        String d = Integer.toBinaryString(Integer.parseInt(subnetmaskArray[3]));
        
        String result = new StringBuilder().append(a).append(b).append(c).append(d).toString();
        int count = 0;
        for(int i=0;i<result.length();i++){
            if(String.valueOf(result.charAt(i)).equals("1")){
                count++;                    
            }
        }
        return count;
    }
	
	/**
	 * 
	 * 校验IP或IP/掩码位格式
	 */
	public static boolean validIp(String ip){
		//IP地址/网段位数，形式验证
		Matcher ipMatcher = Pattern.compile(ipRexMaskBit).matcher(ip);
		if (ipMatcher.matches()) {
			return true;
		}
		return false;
	}
}

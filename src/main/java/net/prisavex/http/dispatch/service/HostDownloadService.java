/*
 * Tracks download tokens whose file is still being produced, in a map shared across requests. A
 * producer registers a token with setDownloadToken(false, token) and removes it with
 * setDownloadToken(true, token). check returns true whenever the token is absent, so both finished
 * and never-registered tokens read as complete.
 */
package net.prisavex.http.dispatch.service;

import com.sky.http.HttpRequestArgument;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Service;

@Service
public class HostDownloadService {

    private static final Logger LOGGER = Logger.getLogger(HostDownloadService.class);

    /**
     * A concurrent map, because check and setDownloadToken may run on different request threads;
     * values are only markers, and the presence of a key alone means pending.
     */
    private Map<String, Boolean> REQUEST_DOWNLOAD_MAP = new ConcurrentHashMap<>();


    public boolean check(HttpRequestArgument arg) {
        String downloadToken = arg.getParamText("downloadToken");

        if(LOGGER.isDebugEnabled()) {
            LOGGER.debug("=====Download Check=====");
            LOGGER.debug("현재 다운로드 생성중인 요청건수 : "+this.REQUEST_DOWNLOAD_MAP.size());
            LOGGER.debug(this.REQUEST_DOWNLOAD_MAP.toString());
        }

        // Present means registered and not yet completed, so false is returned.
        if(this.REQUEST_DOWNLOAD_MAP.get(downloadToken) != null ){

            if(LOGGER.isDebugEnabled()) {
                LOGGER.debug("=====Download Check : download not complete=====");
            }
            return false;
        }else{
            if(LOGGER.isDebugEnabled()) {
                LOGGER.debug("=====Download Check : download complete=====");
            }
            return true;
        }
    }

    public boolean setDownloadToken(boolean isComplete,String downloadToken) {
        // A null token registers nothing; false is returned without touching the map.
        if(downloadToken == null){
            if(LOGGER.isDebugEnabled()) {
                LOGGER.debug("다운로드 토큰이 전달되지 않았으므로 애플릿으로부터의 요청.");
            }
            return false;
        }
        if(!isComplete){
            REQUEST_DOWNLOAD_MAP.put(downloadToken, true);
            return false;
        }else{
            REQUEST_DOWNLOAD_MAP.remove(downloadToken);
            return true;
        }
    }

    public boolean setDownloadToken(boolean isComplete,Object downloadToken) {
        if(downloadToken != null){
            return this.setDownloadToken(isComplete, downloadToken.toString());
        }else{
            // The cast sends the null case to the String overload, which logs it and returns
            // false.
            return this.setDownloadToken(isComplete, (String)null);
        }
    }

}

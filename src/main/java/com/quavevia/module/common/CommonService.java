/*
 * Fetches the server time through the inherited web service call and accepts it only after
 * checking its format, signature and status. The reply must split on the separator into exactly
 * three fields: a status code, the time, and a base64 signature over the first two joined by the
 * separator. Only status 1 returns the time; any other status is thrown with that number as the
 * error code. Parse, connection and other failures are logged and mapped to
 * ERR_UNABLE_GET_SERVER_TIME or ERR_UNABLE_CONNECT_TO_SERVER.
 */
package com.quavevia.module.common;

import com.quavevia.module.device.CryptoUtil;
import com.quavevia.module.exception.QuaveviaException;
import com.quavevia.module.log.Logger;
import com.quavevia.module.webservice.WebService;

import java.io.IOException;
import java.util.regex.Pattern;

public class CommonService extends WebService
{
	/**
	 * method to get server time
	 * 
	 * @throws QuaveviaException exception
	 * @return server time
	 */
	public final String getServerTime() throws QuaveviaException
	{
		try 
		{
			String res = super.wsGetServerTime();
			// A limit of -1 keeps trailing empty fields, so "1|t|" yields three fields with an
			// empty signature and is rejected by the signature check rather than by the length
			// check.
			String[] resx = res.split (Pattern.quote(Configuration.SEPARATOR),-1);
			if (resx.length!=3)
				throw new QuaveviaException(ErrorDetails.ERR_UNABLE_GET_SERVER_TIME,"Invalid server response");
			
			byte[] sig = CryptoUtil.base64Decode(resx[2]);
			byte[] sigInput = (resx[0]+Configuration.SEPARATOR+resx[1]).getBytes();
			
			// The signature is verified before the status is parsed, so no status or time is acted
			// on unless it carries a valid server signature.
			if (!verifyWithServerKey(sigInput, sig))
				throw new QuaveviaException(ErrorDetails.ERR_INVALID_SIGNATURE,"Invalid signature");
			
			int err = Integer.parseInt(resx[0]);
			
			if (err!=1)
			{
				throw new QuaveviaException(err,"Server response with error code : "+err);
			}
			
			return resx[1];
		} 
		catch (QuaveviaException e) 
		{  
			Logger.log(Logger.ERROR, CommonService.class,"fn:getServerTime "+Utils.getStackTrace(e));
			throw e;
		} 
		catch (NumberFormatException e) 
		{
			Logger.log(Logger.ERROR, CommonService.class,"fn:getServerTime "+Utils.getStackTrace(e));
			throw new  QuaveviaException(
					ErrorDetails.ERR_UNABLE_GET_SERVER_TIME,"Invalid server response code",e);
		} 
		catch (IOException e) 
		{
			Logger.log(Logger.ERROR, CommonService.class,"fn:getServerTime "+Utils.getStackTrace(e));
			throw new  QuaveviaException(
					ErrorDetails.ERR_UNABLE_CONNECT_TO_SERVER,"Unable connect to server",e);
		}catch (Exception e) 
		{
			Logger.log(Logger.ERROR, CommonService.class,"fn:getServerTime "+Utils.getStackTrace(e));
			throw new  QuaveviaException(
					ErrorDetails.ERR_UNABLE_GET_SERVER_TIME,"Unable get server time",e);
		}
		
	}
}

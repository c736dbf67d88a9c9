/*
 * Static helpers for the reader protocol: bytes to hex text and back, stripping a frame's first
 * and last byte, XOR checksums, and the RET_ status codes, whose errors sit in the 0xA000 range
 * with RET_OK as zero. Callers size the output arrays, and each hex converter writes a zero byte
 * after its output.
 */
package com.zenvitor;

public class GeneralTool{
	public static int RET_UNKNOWN = 0xA000;
	public static int RET_FUNC_ASCDATA_ERR = 0xA001;
	public static int RET_FUNC_NO_HEAD_BYTE = 0xA002;
	public static int RET_FUNC_NO_END_BYTE = 0xA003;
	public static int RET_LRC_ERR = 0xA004;
	public static int RET_NOT_SUPPORTED_FUNC = 0xA005;
	public static int RET_ILLEGAL_DATA = 0xA006;
	public static int RET_OK = 0X00;
	
	
	public static int GetHex(int mode, byte[] InStr,byte[] OutStr,int iLen)
	{
		int i;
		int j=0;
		int tmp;
		int len=0;
		for(i=0;i<iLen;i++)
		{
			if(mode==0)
				j=i*3;
			else
				j=i*2;
			
			// The 0x0f mask drops the sign bits that >> carries in for bytes above 0x7F. Modes 0
			// and 1 then add 0x37 to 10..15 to reach 'A'..'F' and 0x30 to 0..9 for '0'..'9'.
			tmp=(InStr[i]>>0x04)&0x0f;
			if((mode==0)||(mode==1))
			{
				if(tmp>9) 
					tmp+=0x37;
				else 
					tmp+=0x30;
			}else 
				tmp+=0x30;
			
			OutStr[j + 0] = (byte)tmp;
			tmp=InStr[i]&0x0f;
			if((mode==0)||(mode==1))
			{
				if(tmp>9 )  
					tmp+=0x37;
				else 
					tmp+=0x30;
			}else 
				tmp+=0x30;
			OutStr[j + 1] = (byte)tmp;
			
			// Mode 0 adds a space and bumps j, so each byte takes three chars: 0x3A becomes "3A "
			// and n bytes return 3n, against 2n in other modes. OutStr needs one extra byte for
			// the final zero.
			if(mode==0)
			{
				OutStr[j+2]=0x20;
				j++;
			}
			OutStr[j+2] =0x00;
			// length written so far, excluding the terminating zero
			len=j+2;
		}
		return len;
	}
	
	
	
	public static void vGetHex(int imode,byte[] upchInStr,int iInStrLen,byte[] upchOutStr)
	{
		int i;
		int j=0;
		int tmp;
		for(i = 0; i < iInStrLen; i++)
		{
			if(imode == 0)
			{
				j = i * 3;
			}
			else
			{
				j = i * 2;
			}
				
			tmp = (upchInStr[i] >> 0x04)&0x0f;
			if((imode == 0) || (imode == 1))
			{
				if(tmp > 9) tmp = tmp + 0x37; else tmp = tmp + 0x30;
			}
			else 
				tmp = tmp + 0x30;
			
			upchOutStr[j + 0] = (byte)tmp;
			tmp = upchInStr[i] & 0x0f;
			if((imode == 0) || (imode == 1))
			{
				if(tmp > 9) tmp = tmp + 0x37; else tmp = tmp + 0x30;
			}
			else tmp = tmp + 0x30;
			upchOutStr[j + 1] = (byte)tmp;
			if(imode == 0)
			{
				upchOutStr[j + 2] = 0x20;
				j++;
			}
			upchOutStr[j + 2] = 0x00;
		}
	}
	
	public static int iGetAsc(byte[] upchInStr,int iInStrLen,byte[] upchOutStr,int[] piRetOutStrLen)
	{
	   	int i;
		int j=0;
		int tmp1 = 0;
		int tmp2 = 0;
		
	 	// Two input chars make one output byte, and a single space before a pair is skipped, so
	 	// "3a 0F" gives 0x3A, 0x0F and length 2.
	 	for(i=0;i<iInStrLen;i=i+2)
		{
			if(upchInStr[i]==0x20)
				i=i+1;
			
			tmp1=upchInStr[i];
			// Lower-case letters are shifted to upper case first. Any char whose value lands
			// outside 0..15 stops the parse with RET_FUNC_ASCDATA_ERR and leaves piRetOutStrLen
			// unchanged.
			if(tmp1>=0x61)
				tmp1=tmp1-0x20;
			
			if(tmp1>=65)
				tmp1=tmp1-0x37;
			else
				tmp1=tmp1-0x30;
			
			if(tmp1<0) 
				return(RET_FUNC_ASCDATA_ERR);
			
			if(tmp1>0x0f)
				return(RET_FUNC_ASCDATA_ERR);
			
			tmp2=upchInStr[i+1];
			if(tmp2>=0x61)
				tmp2=tmp2-0x20;
			
			if(tmp2>=65)
				tmp2=tmp2-0x37;
			else
				tmp2=tmp2-0x30;
			
			if(tmp2<0)
				return(RET_FUNC_ASCDATA_ERR);
			
			if(tmp2>0x0f)
				return(RET_FUNC_ASCDATA_ERR);
			
			upchOutStr[j]=(byte)((tmp1)*16+tmp2);
			upchOutStr[j + 1] = 0x00;
			j++;
		}
		piRetOutStrLen[0]=j;
		
		return(RET_OK);
	}
	
	/**
	 * Drops the first and last byte of a piOutDataLen[0]-byte frame and writes the middle to the
	 * start of both upchInData and upchOutData: a 10-byte frame yields bytes 1..8 and length 8.
	 * The 300-byte buffer caps the frame at 301 bytes.
	 */
	public static int iGetHeadEndData(byte uchHead, byte uchEnd,  byte[] upchInData, byte[] upchOutData,  int[] piOutDataLen)
	{
		byte[] pdest = new byte[300];
		System.arraycopy(upchInData, 1, pdest, 0, piOutDataLen[0]-1);
		System.arraycopy(pdest, 0, upchInData, 0, piOutDataLen[0] - 2);
		System.arraycopy(upchInData, 0, upchOutData, 0, piOutDataLen[0] - 2);
		piOutDataLen[0] = piOutDataLen[0] - 2;
		

		return RET_OK;
	}
	
	
	 /**
	  * XORs the first iXorDataLen bytes, so 0x01, 0x02 and 0x04 give 0x07; a zero length gives 0.
	  */
	 public static byte ucXorData(int iXorDataLen, byte[] upchXorData)
	 {
	  	byte uc=0;
	   	int i=0;
	  	for(i=0;i<iXorDataLen;i++)
	   		uc=(byte) (uc^upchXorData[i]);
	  
	 	return(uc);
	 }


	public static void vMessLogInt(byte[] pchMsgInfoBuf ,byte[] pchLogInfoTitle ,int iInValue )
	{
		return;      
	}

	 public static void vMessLogAsc(byte[] pchMsgInfoBuf ,byte[] pchLogInfoTitle , byte[] pchInStr )
	{
		return; 
	}
		
	static byte[]  g_achTimeData = new byte[200];
	static int g_iCount = 0; 

	static void vGetTime()
	{
	}
	 
	public static void vMessLogHex(byte[] pchMsgInfoBuf ,byte[] pchLogInfoTitle , int iInStrLen ,byte[] pchInStr )
	{
		return;
	}
		
	public static void vMessLogAscErrBox(byte[] pchMsgInfoBuf, int iErrNo, byte[] pchInErrBuf )
	{
	  	return;
	}

	public static void vMessLogHexErrBox(byte[] 		pchMsgInfoBuf,	int 			iErrNo, int 			iInErrBufLen, byte[]			pchInErrBuf	)
	{
	  return;
	}
	
	
}

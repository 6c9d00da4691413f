/*
 * Plain mutable record of one channel's stream parameters: audio and video PIDs and types,
 * alternative audio tracks with languages, subtitle pages and service identifiers.
 */
package com.Syvorix.tvservice;

class ChannelInfo {

   public int Audio_pid; 
   public int Video_pid;
   public int Audio_Type;
   public int Video_Type;
   public int aud_Index;
    
   public int[] aud_pidArray;    
   public int[] aud_typeArray;    
   public String[] aud_langArray; 
   public int    sub_pid;   
   public int   composition_page_id;
   public int   ancillary_page_id;  
   public int   PmtId;    
   public int   ts_id;  
   public int   ServiceId;  
   public int   lcn;
   public int   network_id; 
   
};

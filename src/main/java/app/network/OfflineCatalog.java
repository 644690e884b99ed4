/*
 * Holds notebook entries parsed from a compressed XML file, together with a de-duplicated list of
 * the tags found in their keywords. loadFromArchive decompresses to a temporary file, parses it,
 * replaces the entries and rebuilds the tags, and deletes the temporary file on every path. The
 * index-based getters read single fields of one entry.
 */
package app.network;

import com.bradedex.voltmemomobile.PackCore.ToolKit;

import java.util.ArrayList;

public class OfflineCatalog {
	
	//标签
	protected ArrayList<String> tokens;
	//下载列表
	protected ArrayList<NotebookEntry> entries;
	
	//constructor
	public OfflineCatalog()
	{
		//创建token数组
		tokens = new ArrayList<String>();
	
		//实体化
		entries = new ArrayList<NotebookEntry>();
	}
	
	//清理实体（Entries）
	protected void clearEntries()
	{
		entries.clear();
	}
	
	//获取标签(tokens)
	public ArrayList<String> getTokens()
	{
		return tokens;
	}
	//获取文件路径
	protected String buildFilePath()
	{
		//创建文件名称
		String fileName = "offline_" + AppSettings.getDefaultNoteType() + "_nbklist.dat";
		//返回文件路径
		return AppHelper.getAppCacheDir() + fileName;
	}
	
	//保存文件
	protected void saveToFile(String filename)
	{
		// The destination name depends on the default note type at the time of the call.
		AppHelper.copyFile(filename, buildFilePath());
	}

	//获取实体名称
	public String getEntryName(int whichEntry)
	{
		// whichEntry must be in 0 to getCount()-1, or get throws IndexOutOfBoundsException.
		return entries.get(whichEntry).getName();
	}
	
	//获取实体值
	public String getEntryValue(int whichEntry)
	{
		return entries.get(whichEntry).getVocUrl();
	}
	//创建token
	protected void rebuildTokens()
	{
		//创建列表
		tokens = new ArrayList<String>();
		//清理tokens
		tokens.clear();
		
		//是否已存在
		boolean tokenExists;
		
		//遍历实体
		for(int i=0;i<entries.size();i++)
		{
			//获取keyword
			String[] singleTokens = entries.get(i).getKeyword().split("\\|");
			
			//检查数量
			for(int j=0;j<singleTokens.length;j++)
			{
				//检查长度
				if(singleTokens[j].length()>0)
				{
					//设置默认值
					tokenExists=false;
					//检查数量
					for(int k=0;k<tokens.size();k++)
					{
						//检查是否相同
						if(tokens.get(k).equals(singleTokens[j]))
						{
							//设置默认值为true
							tokenExists=true;
							break;
						}
					}
					//检查状态
					if(!tokenExists)
					{
						// Tags keep first-seen order and empty pieces are skipped: keywords "a|b"
						// and "b||c" give [a, b, c].
						tokens.add(singleTokens[j]);
					}
				}
			}
			
		}
	}
	
	//获取Entry
	public ArrayList<NotebookEntry> getEntries()
	{
		// Returns the field itself, so callers see later loads.
		return entries;
	}

	//获取对应 index 的keyword
	public String getEntryTags(int whichEntry)
	{
		return entries.get(whichEntry).getKeyword();
	}
	
	//从压缩库加载
	protected boolean loadFromArchive(String voczipXmlFile)
	{
		//创建临时文件路径
		String tempFile = AppHelper.createTempFilePath();
		
		//解压失败
		if (!ToolKit.decompress_file(voczipXmlFile, tempFile)) {
			
			//删除文件
			AppHelper.deleteFile(tempFile);
			
			// On failed decompression the existing entries are left untouched.
			return false;
		}
		
		//清空Entries
		clearEntries();
		
		// Entries are already cleared at this point, so a parse failure leaves the catalog empty
		// rather than holding the old list.
		try {
			//实例解析器
			NotebookXmlParser parser = new NotebookXmlParser(tempFile);
			//获取实体值
			entries = parser.getEntries();
			//将Token内的数据重新定义
			rebuildTokens();
			//返回true
			return true;
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			//清空实体值
			clearEntries();
			//返回false
			return false;
		}
		finally
		{	
			//删除文件
			AppHelper.deleteFile(tempFile);
		}
		
	}
	
	//获取索引的Path
	public String getEntryPath(int whichEntry)
	{
		return entries.get(whichEntry).getVocZips();
	}
	
	//获取数量
	public int getCount()
	{
		return entries.size();
	}
	
}

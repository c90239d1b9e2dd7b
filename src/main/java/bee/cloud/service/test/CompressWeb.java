/*
 * Compresses scripts with HtmlTool in two passes: the web API root into a sibling web folder, then
 * a fixed static folder into a release folder.
 */
package bee.cloud.service.test;

import bee.cloud.service.web.api.WebApi;
import bee.tool.string.HtmlTool;

import java.io.File;

public class CompressWeb {

	public static void main(String[] args) 
	{
		String from = null, to = null;

		from = WebApi.getRootPath();
		// Keeps the text before the last "/src", so "/app/src/main" becomes "/app/web"; a root
		// without "/src" makes substring throw.
		to = from.substring(0, from.lastIndexOf("/src")) + "/web";
		
		HtmlTool tool = HtmlTool.instace(new File(from), new File(to));
		tool.compress(null);
		System.out.println("业务脚本压缩完成！");
		
		
		from = "E:\\workspace\\bee.cloud.static-1.0";
		to = "E:\\release\\static-1.0";

		// A new tool is built for the second pair of folders.
		tool = HtmlTool.instace(new File(from), new File(to));
		tool.compress(null);
		
		System.out.println("框架脚本压缩完成！");
		
	}
}

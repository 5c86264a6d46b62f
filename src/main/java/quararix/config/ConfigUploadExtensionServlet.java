/*
 * Accepts a multipart POST carrying an extension file and a target directory, and saves the file
 * there under its own base name when that name ends in .ext. Each outcome is reported as a small
 * script that calls a function on the parent page, so the form is expected to post into a child
 * frame. Uploads are refused unless BIConfigService reports a config login, and GET requests get
 * an empty response.
 */
package quararix.config;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.log4j.Logger;

import quararix.util.StringUtil;

public class ConfigUploadExtensionServlet extends HttpServlet {
	private static final Logger log = Logger.getLogger(ConfigUploadExtensionServlet.class);
	private static final long serialVersionUID = -4615187710904856620L;
	
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException {
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException {
		response.setContentType("text/html;charset=UTF-8");
		ServletOutputStream sos = response.getOutputStream();
		DiskFileItemFactory factory = new DiskFileItemFactory();
		ServletFileUpload upload = new ServletFileUpload(factory);
		upload.setHeaderEncoding("UTF-8");
		try{
			//is login config
			if (!BIConfigService.getInstance().isConfigLogin()){
				response.setContentType("text/html; charset=UTF-8");
				// Unlike the other replies, this one calls uploadDone rather than
				// uploadExtensionFileDone and then reloads the parent page.
				sos.write(("<script>parent.uploadDone(false, '" + ConfigErrorCode.CLIENT_USER_NOT_LOGIN.toString() + "');parent.location.reload();</script>").getBytes("UTF-8"));
				return ;
			}

			// Form fields are collected by name, with later duplicates overwriting earlier ones;
			// the item named extensionFile is kept whether or not it is a form field, and the last
			// such item wins.
			HashMap fields = new HashMap();
			FileItem file = null;
			@SuppressWarnings("rawtypes")
			List itemList = upload.parseRequest(request);
			for (int i = 0; i < itemList.size(); i++) {
				FileItem item = (FileItem)itemList.get(i);
				String fieldName = item.getFieldName();
				if (item.isFormField()){
					fields.put(fieldName, item.getString());
				}
				if (fieldName.equals("extensionFile")){
					file = item;
				}
			}

			String extensionFileDir = (String)fields.get("extensionFileDir");
			// When either the file item or the extensionFileDir field is missing, nothing is
			// written and the response body stays empty.
			if ((file != null) && (extensionFileDir != null)){
				File dir = new File(extensionFileDir);
				if (!dir.exists()){
					// This also creates any missing parent folders; its result is not checked, so
					// a failure surfaces later when the write throws.
					dir.mkdirs();
				}
				String fn = file.getName();
				// An empty file name, as sent when no file was chosen, also ends the request with
				// no reply.
				if (fn != null && !"".equals(fn.trim())){
					String fileName = this.getShortFileName(fn);
					// The suffix after the last dot is compared without regard to case, so
					// "tool.EXT" is accepted, while "tool.ext.zip" and a name with no dot are
					// rejected.
					if(fileName.indexOf(".") != -1 && StringUtil.equalsIgnoreCase(fileName.substring(fileName.lastIndexOf(".")), ".ext")){
						File f = new File(dir, fileName);
						// A file of the same name is removed first so that the upload replaces it.
						if (f.exists()){
							f.delete();
						}
						file.write(f);
						String msg = StringUtil.getLanguageValue("Uploadsuccessful", null);
						msg += StringUtil.getLanguageValue("Exclamation", null);
						sos.write( ("<script>parent.uploadExtensionFileDone(true, '" + msg + "')</script>").getBytes("UTF-8"));
					}else{
						String msg = StringUtil.getLanguageValue("Uploadfailed", null);
						msg += StringUtil.getLanguageValue("Exclamation", null);
						msg += StringUtil.getLanguageValue("Fileisillegalpleaseselectthecorrectextfile", null);
						sos.write( ("<script>parent.uploadExtensionFileDone(false, '" + msg + "')</script>").getBytes("UTF-8"));
					}
				}    				
			}
		}catch(Exception e){
			// escape the message so it stays inside the quoted script string
			String msg = String.valueOf(e.getMessage()).replaceAll("[\\t\\n\\r]", " ").replaceAll("[\\\\]", "\\\\\\\\").replaceAll("'", "\\\\'");
			// The exception is logged with the escaped message, and a null message is both logged
			// and shown as the text null.
			log.error(msg, e);
			sos.write("<script>parent.uploadExtensionFileDone(false, '".getBytes("UTF-8"));
			sos.write(msg.getBytes("UTF-8"));
			sos.write("');</script>".getBytes("UTF-8"));
		}
	}

	/**
	 * Drops any client-side path, treating both kinds of slash as separators: "C:\tmp\tool.ext"
	 * becomes "C:/tmp/tool.ext" and then "tool.ext", while a bare name is returned unchanged.
	 */
	protected String getShortFileName( String strFileName ) {
		String retVal = strFileName.replaceAll("\\\\", "/");
		if (retVal.contains("/")) retVal = retVal.substring(retVal.lastIndexOf("/")+1);
		return retVal;
	}
}

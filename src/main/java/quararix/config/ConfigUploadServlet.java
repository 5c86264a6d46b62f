/*
 * Serves the configuration page on GET, and on a multipart POST stores an uploaded .xml license
 * file in the directory given by the licenseFileDir form field. The saved name is always the
 * product name followed by -License.xml, whatever the client called the file. Results go back as a
 * script calling parent.uploadDone, and uploads are refused unless BIConfigService reports a
 * config login.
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

import quararix.util.ServerUtil;
import quararix.util.StringUtil;

public class ConfigUploadServlet extends HttpServlet {
	private static final long serialVersionUID = 876790201806478019L;
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException {
		// requests outside the vision path are redirected to the config page, others include it
		if (request.getRequestURI().indexOf("vision") == -1){
			response.sendRedirect(request.getContextPath() + "/vision/config.jsp");
		}else{
			response.setContentType("text/html; charset=UTF-8");
			// include writes the JSP output into this response without changing the URL the
			// browser shows.
			request.getRequestDispatcher("/vision/config.jsp").include(request, response);
		}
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
				// The failure message is followed by a reload of the parent page.
				sos.write(("<script>parent.uploadDone(false, '" + ConfigErrorCode.CLIENT_USER_NOT_LOGIN.toString() + "');parent.location.reload();</script>").getBytes("UTF-8"));
				return ;
			}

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
				// The last item named licenseFile is used, form field or not, and the other fields
				// are kept by name for the directory lookup below.
				if (fieldName.equals("licenseFile")){
					file = item;
				}
			}

			String licenseFileDir = (String)fields.get("licenseFileDir");
			// Without a file item or a licenseFileDir field, or with a blank file name, the reply
			// body stays empty.
			if ((file != null) && (licenseFileDir != null)){
				String fn = file.getName();
				if (fn != null && !"".equals(fn.trim())){
					// Only the client's file name is checked, without regard to case and from the
					// last dot, so "lic.XML" passes; the file contents are not inspected here.
					if(fn.indexOf(".") != -1 && StringUtil.equalsIgnoreCase(fn.substring(fn.lastIndexOf(".")), ".xml")){
						// With licenseFileDir "/opt/conf" the target is "/opt/conf/" plus the
						// product name and "-License.xml". Unlike the extension upload, this
						// servlet does not create the directory, so it must already exist or the
						// write throws into the catch below.
						String fileName = licenseFileDir + "/" + ServerUtil.getProductName() + "-License.xml";
						File f = new File(fileName);
						file.write(f);
						String msg = StringUtil.getLanguageValue("Uploadsuccessful", null);
						msg += StringUtil.getLanguageValue("Exclamation", null);
						response.setContentType("text/html; charset=UTF-8");
						sos.write(("<script>parent.uploadDone(true, '" + msg + "')</script>").getBytes("UTF-8"));
					}else{
						String msg = StringUtil.getLanguageValue("Uploadfailed", null);
						msg += StringUtil.getLanguageValue("Exclamation", null);
						msg += StringUtil.getLanguageValue("Fileisillegalpleaseselectthecorrectlicensefile", null);
						response.setContentType("text/html; charset=UTF-8");
						sos.write(("<script>parent.uploadDone(false, '" + msg + "')</script>").getBytes("UTF-8"));
					}
				}    				
			}
		}catch(Exception e){
			// escape the message so it stays inside the quoted script string
			String msg = String.valueOf(e.getMessage()).replaceAll("[\\t\\n\\r]", " ").replaceAll("[\\\\']", "\\\\$0");
			// The escaping puts a backslash before each backslash and each single quote, so
			// "can't" is sent as can\'t, and a null message becomes the text null.
			response.setContentType("text/html; charset=UTF-8");
			sos.write(("<script>parent.uploadDone(false, '" + msg + "');</script>").getBytes("UTF-8"));
		}
	}
}

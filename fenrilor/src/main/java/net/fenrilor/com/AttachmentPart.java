package net.fenrilor.com;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeUtility;

import net.fenrilor.commons.log.LogFormat;

import org.apache.log4j.Category;

/**
 * MIME <BR>
 * 添付文書データ格納部<jbr><jbr> <dl> <dt>【概要】</dt> <dd>添付文書データを格納する。</dd> </dl>
 * 
 */
public class AttachmentPart implements InfMimePart {	//Mime添付ファイル処理
	/**
	 * RCS ID
	 */
	private static final String rcsid = "@(#) $Header: /prj01/CVSROOT/service/edi/mimepack/src/net/fenrilor/com/AttachmentPart.java,v 1.25 2004/08/11 02:52:15 dev01 Exp $";

	/**
	 * ロガー
	 */
	static Category log=Category.getInstance(AttachmentPart.class.getName());

	/**
	 * Content-Type
	 */
	private static final String CONTENT_TYPE = "Content-Type";

	/**
	 * Content-Transfer-Encoding
	 */
	private static final String CONTENT_ENCODING = "Content-Transfer-Encoding";

	/**
	 * Content-ID
	 */
	private static final String CONTENT_ID = "Content-ID";

	/**
	 * Content-Location
	 */
	private static final String CONTENT_LOCATION = "Content-Location";

	/**
	 * Content-Length
	 */
	private static final String CONTENT_LENGTH = "Content-Length";

	/**
	 * Content-Transfer-Encoding(binary)
	 */
	private static final String BINARY = "binary";

	/**
	 * Content-Location:PM-Content設定
	 */
	private static final String PM_CONTENT = "PM-Content";

	/**
	 * Document-ID初期値設定
	 */
	private static final String DEFAULT_DOC_ID = "MIME00001";

	/**
	 * MIMEBodyPart作成
	 */
	private MimeBodyPart mbp;

	/**
	 * デコードデータ格納用
	 */
	private InputStream inputs;

	/**
	 * Content-IDフォーマット用変数
	 */
	public String documentID;

	/**
	 * コンストラクタ
	 */
	public AttachmentPart() {
		
		// inputs stays null until setMessage supplies decoded data.
		mbp = new MimeBodyPart();
		inputs = null;

	}

	/**
	 * メッセージ設定<br>
	 * <br>
	 * <dl>
	 * <dt>【機能】</dt>
	 * <dd>　AttachmentPartにMimeBodyPartを設定する。<br>
	 * 　　　(内部処理で使用する)</dd>
	 * <dt>【引数】</dt>
	 * <dd>MimeBodyPart 設定するMimeBodyPart</dd>
	 * <dt>【戻り値】</dt>
	 * <dd>なし</dd>
	 * <dt>【例外】</dt>
	 * <dd>MessagingException</dd>
	 *         </dl>
	 */
	public void setMessage(MimeBodyPart m) throws MessagingException {
		mbp = m;	
		try {
			// Decoding with "binary" keeps the raw bytes unchanged. getFile reads this stream once
			// and closes it, so each setMessage allows one getFile.
			inputs = MimeUtility.decode(mbp.getRawInputStream(), BINARY);
		} catch (javax.mail.MessagingException e) {
			log.warn(LogFormat.mainMsg("00102101", "MessagingException : mbp.getRawInputStream(),BINARY",e.toString()));
			throw e;
		}	
	}

	/**
	 * 添付文書ファイル名 取得<br>
	 * <br>
	 * <dl>
	 * <dt>【機能】</dt>
	 * <dd>attachmentデータのファイル名を取得する。</dd>
	 * <dt>【引数】</dt>
	 * <dd>なし</dd>
	 * <dt>【戻り値】</dt>
	 * <dd>String ファイル名</dd>
	 * <dt>【例外】</dt>
	 * <dd>MesssagingException</dd>
	 *         </dl>
	 */
	public String getFileName() throws MessagingException, MimePackException {

		String decode_filename = "";	//デコード後ファイル名

		try {
			// A part without a file name header has no name to decode.
			if (mbp.getFileName() == null) {
				log.warn(LogFormat.mainMsg("00102114","getFileName() file name is null.",""));
				throw new MimePackException("getFileName() file name is null.");
			}
			decode_filename = MimeUtility.decodeText(mbp.getFileName());
		} catch (UnsupportedEncodingException e) {
			log.warn(LogFormat.mainMsg("00102111","getFileName() decode error.",e.toString()));
			throw new MimePackException("getFileName() decode error.");
		}

		return (decode_filename);
	}

	/**
	 * 添付ファイル保存<br>
	 * <br>
	 * <dl>
	 * <dt>【機能】</dt>
	 * <dd>attachmentデータ(ファイル)を取り出し、出力ファイルに書き込む。</dd>
	 * <dt>【引数】</dt>
	 * <dd>なし</dd>
	 * <dt>【戻り値】</dt>
	 * <dd>なし</dd>
	 * <dt>【例外】</dt>
	 * <dd>MessagingException</dd>
	 * <dd>IOException</dd>
	 *         </dl>
	 */
	public void getFile() throws MessagingException,IOException,
			MimePackException {
		// Writes to the decoded header file name.
		this.getFile("");
	}
	
	/**
	 * 添付ファイル保存<br>
	 * <br>
	 * <dl>
	 * <dt>【機能】</dt>
	 * <dd>attachmentデータ(ファイル)を取り出し、出力ファイルに書き込む。</dd>
	 * <dt>【引数】</dt>
	 * <dd>String 出力先のフォルダ名</dd>
	 * <dt>【戻り値】</dt>
	 * <dd>なし</dd>
	 * <dt>【例外】</dt>
	 * <dd>MessagingException</dd>
	 * <dd>IOException</dd>
	 *         </dl>
	 */
	public void getFile(String s) throws MessagingException,
			IOException, MimePackException {
		// Keeps the header file name, placed in folder s.
		this.getFile(s, "");
	}


	/**
	 * 添付ファイル保存<br>
	 * <br>
	 * <dl>
	 * <dt>【機能】</dt>
	 * <dd>attachmentデータ(ファイル)を取り出し、出力ファイルに書き込む。</dd>
	 * <dt>【引数】</dt>
	 * <dd>String 出力先のフォルダ名</dd>
	 * <dd>String リネーム後ファイル名</dd>
	 * <dt>【戻り値】</dt>
	 * <dd>なし</dd>
	 * <dt>【例外】</dt>
	 * <dd>MessagingException</dd>
	 * <dd>IOException</dd>
	 *         </dl>
	 */
	public void getFile(String s, String str) throws MessagingException,
			IOException, MimePackException {
		FileOutputStream fos;
		int BUFFERSIZE = 2048;	//バッファサイズ
		int databyte = 0;		//書き込み用バイト数
		byte[] bBuf = new byte[BUFFERSIZE];		//出力用バッファ
		BufferedInputStream bin = null;	//BufferedInputStream作成

		//書き出し先のファイル名
		String outputFName = null;

		//書き出し先のファイル名の取得
		// Without a rename the header file name is needed, and a part may have none.
		if (("".equals(s) || "".equals(str)) && mbp.getFileName() == null) {
			log.warn(LogFormat.mainMsg("00102115","getFile() file name is null.",""));
			throw new MimePackException("getFile() file name is null.");
		}
		try {
				// Without a folder, the decoded header file name is the whole output path, taken
				// relative to the working directory.
				if ("".equals(s)) {	//フォルダ引数省略(ヘッダ部から取得)
					outputFName = MimeUtility.decodeText(mbp.getFileName());
				} else {	//フォルダ指定
					if ("".equals(str)) {	//リネーム引数省略(オリジナルファイル名)
						outputFName = s + File.separator
								+ MimeUtility.decodeText(mbp.getFileName());
					} else {	//リネーム指定
						if (s == null && str == null) {
							if (s == null || str == null) {
								log.warn(LogFormat.mainMsg("00102108","getFile() parameter is null.",""));
								throw new MimePackException("getFile() parameter is null.");
							}
						}else {
							// The rename is joined to the folder as given; the isInsideDir check
							// below still applies to it.
							outputFName = s + File.separator + str;
						}
	
					}
				}
		} catch (UnsupportedEncodingException e) {
			log.warn(LogFormat.mainMsg("00102110","getFile() decode error.",e.toString()));
			throw new MimePackException("getFile() decode error.");
		}

		//出力先フォルダ外への書き出しは行わない
		if (!isInsideDir("".equals(s) ? "" : String.valueOf(s), outputFName)) {
			log.error(LogFormat.mainMsg("00102102","FileNotFoundException: getFile() outputDir error.",outputFName));
			throw new FileNotFoundException(outputFName);
		}

		//出力用のFileOutputStream(バイナリ)
		try {
			// An existing file of this name is overwritten.
			fos = new FileOutputStream(outputFName);
		} catch (FileNotFoundException e) {
			log.error(LogFormat.mainMsg("00102102","FileNotFoundException: getFile() outputDir error.",e.toString()));
			throw e;
		}
		
			//書き込み
		try {
			bin = new BufferedInputStream(inputs);
				// read returns -1 at end of stream and never 0 with a 2048-byte buffer, so only
				// end of data leaves the loop.
				while (true) {
					databyte = bin.read(bBuf);
					if (databyte > 0) {
						fos.write(bBuf, 0, databyte);
					} else {
						break;
					}
				}
			} catch (java.io.IOException e) {
			log.error(LogFormat.mainMsg("00102103","IOException: getFile() write error.",e.toString()));
			throw e;
			} finally {
				// Closing bin also closes inputs, so the data cannot be read a second time.
				if (bin != null) {
					bin.close();
				}
				if (fos != null) {
					fos.close();
				}
				if (inputs != null) {
					inputs.close();
				}
			}
	}

	/**
	 * 出力ファイルが出力先フォルダ配下にあるかを判定する
	 */
	private static boolean isInsideDir(String dir, String path) throws IOException {
		// True when some ancestor of the canonical path equals the canonical dir, so files in
		// subfolders pass. The walk starts at the parent, so the dir itself given as the path
		// fails. Canonicalising resolves ".." first and can throw IOException.
		File base = new File(dir).getCanonicalFile();
		for (File p = new File(path).getCanonicalFile().getParentFile(); p != null; p = p.getParentFile()) {
			if (p.equals(base)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 添付文書ID(Content-ID)を取得する<br>
	 * <br>
	 * <dl>
	 * <dt>【機能】</dt>
	 * <dd>MimeBodyPartに設定されているデータを取得する。</dd>
	 * <dt>引数</dt>
	 * <dd>なし</dd>
	 * <dt>【戻り値】</dt>
	 * <dd>String Content-IDのないは、nullが返就される</dd>
	 * <dt>【例外】</dt>
	 * <dd>MesssagingException</dd>
	 *         </dl>
	 */
	public String getContentID() throws javax.mail.MessagingException {
		return (mbp.getContentID());
	}

	/**
	 * 添付文書データ長(Content-Length)を取得する<br>
	 * <br>
	 * <dl>
	 * <dt>【機能】</dt>
	 * <dd>MimeBodyPartに設定されているデータ長を取得する。</dd>
	 * <dt>引数</dt>
	 * <dd>なし</dd>
	 * <dt>【戻り値】</dt>
	 * <dd>int Content-Length</dd>
	 * <dt>【例外】</dt>
	 * <dd>MessagingException</dd>
	 * <dd>NumberFormatException Content-Lengthの値が数値でない（読み取れない）</dd>
	 *         </dl>
	 */
	public int getContentLength() throws MessagingException {
		// A missing header passes null to parseInt, which throws NumberFormatException. A value
		// above Integer.MAX_VALUE throws the same, so sizes of 2 GiB or more written by setFile
		// cannot be read back here.
		return (Integer.parseInt(mbp.getHeader(CONTENT_LENGTH, null)));
	}

	/**
	 * 添付文書ID(Content-ID) 設定処理<br>
	 * <br>
	 * <dl>
	 * <dt>【機能】</dt>
	 * <dd>MimeBodyPartに添付文書IDを設定する。</dd>
	 * <dt>【引数】</dt>
	 * <dd>String 設定するContent-ID文字列</dd>
	 * <dt>【戻り値】</dt>
	 * <dd>なし</dd>
	 * <dt>【例外】</dt>
	 * <dd>MessagingException</dd>
	 *         </dl>
	 * <dt>使用方法:</dt>
	 * <table border="1">
	 *  <tr>
	 *   <td>mimeBP.setContentID(Content-ID) </td>
	 *  </tr>
	 * </table>
	 */
	public void setContentID(String str) throws MessagingException,
			MimePackException {
		// The value is stored exactly as given; no angle brackets are added.
		mbp.setHeader(CONTENT_ID, str);
	}

	/**
	 * ContentLocationを設定する<br>
	 * <br>
	 * <dl>
	 * <dt>【機能】</dt>
	 * <dd>MimeBodyPartのヘッダにContent-Locationを設定する。<br>
	 * 　　　(値は、つぎのいずれかとする。<br>
	 * 　　　"PM-Content"、"PM-Attachment")</dd>
	 * <dt>【引数】</dt>
	 * <dd>String Content-Location設定値</dd>
	 * <dt>【戻り値】</dt>
	 * <dd>なし</dd>
	 * <dt>【例外】</dt>
	 * <dd>MessagingException</dd>
	 *         </dl>
	 */
	public void setContentLocation(String str) throws javax.mail.MessagingException,
			MimePackException {
		try {
			mbp.setHeader(CONTENT_LOCATION, str);
			// A PM-Content part whose own setDocumentID has not been called yet gets a generated
			// Content-ID and the text/xml Content-Type here.
			if (PM_CONTENT.equals(str) && documentID == null) {
				mbp.setHeader(CONTENT_ID, makeDocumentID(DEFAULT_DOC_ID));
				mbp.setHeader(CONTENT_TYPE,"text/xml");
			}
		} catch (MessagingException e) {
			log.warn(LogFormat.mainMsg("00102104","MessagingException: setContentLocation() setHeader error.",e.toString()));
			throw  e;
		}
	}

	/**
	 * Content-ID指定(Document-ID指定)<br>
	 * <br>
	 * <dl>
	 * <dt>【機能】</dt>
	 * <dd>MimeBodyPartのヘッダにContent-IDを設定する。</dd>
	 * <dt>【引数】</dt>
	 * <dd>String Content-ID値指定値</dd>
	 * <dt>【戻り値】</dt>
	 * <dd>なし</dd>
	 * <dt>【例外】</dt>
	 * <dd>MessagingException</dd>
	 *         </dl>
	 */
	public void setDocumentID(String str) throws javax.mail.MessagingException,
			MimePackException {
		// Null and empty both fall back to DEFAULT_DOC_ID.
		if (str == null || str.equals("")) {
			documentID = DEFAULT_DOC_ID;
		} else {
			documentID = str;
		}
		try {
			mbp.setHeader(CONTENT_ID, makeDocumentID(documentID));
		} catch (MessagingException e) {
			log.warn(LogFormat.mainMsg("00102105","MessagingException: setDocumentID() setHeader Content-IDerror.",e.toString()));
			throw e;
		}

	}
	
	/**
	 * Content-ID文字列作成<br>
	 * <br>
	 * <dl>
	 * <dt>【機能】</dt>
	 * <dd>Content-IDを編集して設定文字列を作成する。</dd>
	 * <dt>【引数】</dt>
	 * <dd>String ID名</dd>
	 * <dt>【戻り値】</dt>
	 * <dd>String Content-ID</dd>
	 * <dt>【例外】</dt>
	 * <dd>なし</dd>
	 *         </dl>
	 */
	public String makeDocumentID(String pdocumentID)
	{
		SimpleDateFormat sdf;
		String strID = null;

		strID = pdocumentID;
		sdf = new SimpleDateFormat("yyMMddHHmmss");
		strID = strID.concat("_")
					 .concat(sdf.format(new Date()))
					 .concat("_")
					 .concat("0001")
					 .concat("@mimepack.example");
	return strID;
	}


	/**
	 * 添付文書データのMimeBodyPart(globalBodyPart)を取得する<br>
	 * <br>
	 * <dl>
	 * <dt>【機能】</dt>
	 * <dd>(部品化用)添付文書データのMimeBodyPartを取得し、使いまわす。</dd>
	 * <dt>【引数】</dt>
	 * <dd>なし</dd>
	 * <dt>【戻り値】</dt>
	 * <dd>MimeBodyPart</dd>
	 *         </dl>
	 */
	public MimeBodyPart createMimeBodyPart() {
		// Returns the held part itself, so changes made through it or through this object affect
		// the same part.
		return (mbp);
	}

	/**
	 * 添付文書データ設定<br>
	 * <br>
	 * <dl>
	 * <dt>【機能】</dt>
	 * <dd>添付文書データを設定する。</dd>
	 * <dt>【引数】</dt>
	 * <dd>String 読み込むファイル名</dd>
	 * <dt>【戻り値】</dt>
	 * <dd>なし</dd>
	 * <dt>【例外】</dt>
	 * <dd>MessagingException</dd>
	 *         </dl>
	 */
	public void setFile(String s) throws javax.mail.MessagingException,
			MimePackException {
		this.setFile(s, "");
	}

	
	/**
	 * 添付文書データ設定<br>
	 * <br>
	 * <dl>
	 * <dt>【機能】</dt>
	 * <dd>添付文書データを設定する。</dd>
	 * <dt>【引数】</dt>
	 * <dd>String 読み込むファイル名</dd>
	 * <dd>String リネーム後ファイル名</dd>
	 * <dt>【戻り値】</dt>
	 * <dd>なし</dd>
	 * <dt>【例外】</dt>
	 * <dd>MessagingException</dd>
	 *         </dl>
	 */
	public void setFile(String s, String str) throws javax.mail.MessagingException,
			MimePackException {

		FileDataSource fds;
		DataHandler dh;

		// Both arguments must be non-null; an empty rename keeps the source file's own name
		// without its directory.
		if (s != null && str != null) {
			try {
				// The file is not read here, so a missing file is not reported now. File.length
				// gives 0 for it, and Content-Length becomes 0.
				fds = new FileDataSource(s);
				dh = new DataHandler(fds);
	
				//ファイルデータの設定
				mbp.setDataHandler(dh);
	
				if ("".equals(str)) {	//引数省略(オリジナルファイル名
					// Encoded as an RFC 2047 word in ISO-2022-JP; getFileName and getFile reverse
					// this with decodeText.
					mbp.setFileName(MimeUtility.encodeWord(
										fds.getName(),
										"ISO-2022-JP",
										null));
				} else {
					if (s == null && str == null) {	//どちらもnull
					} else {	//リネームファイル名
						mbp.setFileName(MimeUtility.encodeWord(
											str,
											"ISO-2022-JP",
											null));
					}
				}
	
				//ファイルの容量設定
				mbp.setHeader(CONTENT_LENGTH, String.valueOf(fds.getFile().length()));
	
				//エンコーディング設定 (binary)
				mbp.setHeader(CONTENT_ENCODING, BINARY);
			} catch (MessagingException e) {
				log.warn(LogFormat.mainMsg("00102106","MessagingException: setFile() error.",e.toString()));
				throw e;
			} catch (UnsupportedEncodingException e) {
				log.warn(LogFormat.mainMsg("00102112","setFile() encode error.",e.toString()));
				throw new MimePackException("setFile() encode error.");
			}
		} else {
			log.warn(LogFormat.mainMsg("00102109","setFile() parameter is null.",""));
			throw new MimePackException("setFile() parameter is null.");
		}
	}
	
	/**
	 * 添付文書データ設定(バイト列)<br>
	 * <br>
	 * <dl>
	 * <dt>【機能】</dt>
	 * <dd>バイト列を添付文書データとして設定する。<br>
	 * 　　　Content-Transfer-Encodingにはbinaryを設定する。</dd>
	 * <dt>【引数】</dt>
	 * <dd>byte[] 添付文書データ</dd>
	 * <dd>String ファイル名</dd>
	 * <dt>【戻り値】</dt>
	 * <dd>なし</dd>
	 * <dt>【例外】</dt>
	 * <dd>MessagingException</dd>
	 * <dd>IOException</dd>
	 *         </dl>
	 */
	public void setByteData(byte[] inputbytes, String s)
			throws javax.mail.MessagingException, IOException,
			MimePackException {
		ByteArrayDataSource bads;
		DataHandler dh;

		try {
			//ByteArrayDataSourceにインスタンス化し、DataHandlerにもセット
			//このバイト列が添付文書データ部として取り扱われる
			bads = new ByteArrayDataSource(inputbytes);
			dh = new DataHandler(bads);

			//ファイルデータの設定
			mbp.setDataHandler(dh);

			//ファイル名設定
			mbp.setFileName(MimeUtility.encodeWord(s, "ISO-2022-JP", null));

			//ファイルの容量設定
			mbp.setHeader(CONTENT_LENGTH, String.valueOf(inputbytes.length));

			//エンコーディング設定 (binary)
			mbp.setHeader(CONTENT_ENCODING, BINARY);
		} catch (MessagingException e) {
			log.warn(LogFormat.mainMsg("00102107","MessagingException: setByteData() error.",e.toString()));
			throw e;
		} catch (UnsupportedEncodingException e) {
			log.warn(LogFormat.mainMsg("00102113","setByteData() encode error.",e.toString()));
			throw new MimePackException("setByteData() encode error.");
		}
	}
}

/*
 * Splits a received file that holds one or more MIME messages back to back, and saves each
 * message's parts under the receive folders. DivideFile copies the input byte by byte into the
 * temporary file RECVFILE/tmp, watches each line for the boundary header and the closing boundary
 * line, and at each closing line hands the temporary file to mime. mime parses it with
 * MimePackDivide, writes the PM-Content part to RECVFILE and every PM-Attachment part to
 * RECVATTACH. SEQ_NO is shared by those mime calls, so content files get rising four-digit
 * suffixes. Both methods report 0 for success and 1 for failure instead of throwing.
 */
package net.fenrilor.com;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.mail.MessagingException;

import net.fenrilor.commons.log.LogFormat;

import org.apache.log4j.Category;

/**
 * MIMEファイル分割<br>
 * <br>
 * <dl>
 * <dt>【概要】</dt>
 * <dd>MIMEファイルを分割し、指定したフォルダ内に指定した名前で保存する。</dd>
 * </dl>
 * 
 */
public class MimeFileDivide {
	
	/**
	 * RCS ID
	 */
	private static final String rcsid =
		"@(#) $Header: /prj01/CVSROOT/service/edi/mimepack/src/net/fenrilor/com/MimeFileDivide.java,v 1.7 2005/05/02 05:26:03 dev02 Exp $";

	static Category log=Category.getInstance(MimeFileDivide.class.getName());	
	
	private String rcvFile;		//受け取りファイル名
	private String BASEDIR;		//受け取りフォルダ(ルート)
	private String RECVFILE;	//受信後ファイル保存ディレクトリ
	private String RECVATTACH;	//受信後添付ファイル保存ディレクトリ	
	private String SEQ_NO;		//通番
	

	/**
	 * コンストラクタ<br>
	 * <br>
	 * <dl>
	 * <dt>【機能】</dt>
	 * <dd>属性変数へ各値を設定する。</dd>
	 * <dt>【引数】</dt>
	 * <dd>String 受取りMIMEファイル名</dd>
	 * <dd>String 受取りフォルダ</dd>
	 * <dd>String 受信後ファイル保存ディレクトリ</dd>
	 * <dd>String 受信後添付ファイル保存ディレクトリ</dd>
	 * <dt>【戻り値】</dt>
	 * <dd>なし</dd>
	 *         </dl>
	 */
	public MimeFileDivide(String rcvFile,String BASEDIR,String RECVFILE,
							String RECVATTACH) {
							this.rcvFile = rcvFile;
							this.BASEDIR = BASEDIR;
							this.RECVFILE = RECVFILE;
							this.RECVATTACH = RECVATTACH;
							// Content numbering starts at 0001; only mime changes it, and the
							// value carries over to later DivideFile calls on the same instance.
							SEQ_NO = "0001";
	}


	
	/**
	 * ファイル分割<br>
	 * <br>
	 * <dl>
	 * <dt>【機能】</dt>
	 * <dd>サブディレクトリ"rcv"のファイルを分割する。</dd>
	 * <dt>【引数】</dt>
	 * <dd>なし</dd>
	 * <dt>【戻り値】</dt>
	 * <dd>int 0:正常終了、1:異常終了</dd>
	 *         </dl>
	 */
	public int DivideFile(){
		return DivideFile("rcv");

	}

	/**
	 * ファイル分割<br>
	 * <br>
	 * <dl>
	 * <dt>【機能】</dt>
	 * <dd>ファイルを分割する。</dd>
	 * <dt>【引数】</dt>
	 * <dd>String サブディレクトリ名</dd>
	 * <dt>【戻り値】</dt>
	 * <dd>int 0:正常終了、1:異常終了</dd>
	 *         </dl>
	 */
	public int DivideFile(String spn){
		BufferedInputStream br = null;	//入力
		BufferedOutputStream bw = null;	//出力

		// True once the current message's boundary header has been read; reset after each closing
		// boundary so the next message's header is picked up.
		boolean b_check = false;	//boundary見出し確認用

		// Counts bytes stored in line_data; only counts 0 to 80 are stored, so a line longer than
		// 81 bytes keeps no newline and never matches the boundary tests.
		int inp_line = 0;
		int inp = 0;		//入力チェック用

		String line_data = "";	//1行分メモリ
		String data = "";		//1文字分データ
		String boundary = "";	//boundaryデータ
		String tmp_org = "";	//一時出力先
		
		StringWriter writer = null;

		tmp_org = RECVFILE + File.separator + "tmp";	//一時出力先(org)
		

		
		File chkFile = new File(BASEDIR
						+ File.separator
						+ spn
						+ File.separator
						+ rcvFile);
	
		// File.length is 0 both for an empty file and for a missing one, so either case reports
		// success without writing anything.
		if(chkFile.length() == 0) {
			return 0;
		}
	
		try {
			//--------ファイル読み込み用BufferedInputStreamクラス---------
			br = new BufferedInputStream(new FileInputStream(
					BASEDIR
					+ File.separator
					+ spn
					+ File.separator
					+ rcvFile));	//受け取りファイル指定

			//1文字ずつ読み込み
			while((inp = br.read()) != -1) {
				if(inp_line <= 80) {	//行取得(1行分)
		            // Each byte is written as the char with the same code, so line_data holds the
		            // bytes read as Latin-1.
		            writer = new java.io.StringWriter();
		            writer.write(inp);
		            writer.flush();
		            data = writer.toString();
					line_data += data;	
					++inp_line;
				}
				
				/*-------タイプ別文字出力-------*/
				if(bw == null) {
					//出力用BufferedOutputStreamクラス
					bw = getBufferedWriter(tmp_org);
					// Returning here still runs the finally block, which closes the input stream.
					if (bw == null) {	//出力ファイル指定エラー
						return 1;
					}
				}
				bw.write(inp);
				/*-----ここまで-----*/
				
				//終端boundaryまで読み取った時点でmime化
				if (inp == '\n') {
					data = "";
					// Cuts the newline and the byte before it, assuming CRLF endings: "abc\r\n"
					// becomes "abc".
					if (line_data.indexOf("\n") > 0) {	//改行削除
						line_data = line_data.
										substring(0, line_data.indexOf("\n") - 1);
					}
					if (b_check == false) {
						// The 11 characters removed are the tab, boundary= and the opening quote;
						// the closing quote is dropped next, so a tab followed by boundary="xyz"
						// yields xyz.
						if(line_data.startsWith("\tboundary=\"")
										&& line_data.endsWith("\"")) {
							//boundary文字列を抽出する。
							boundary = line_data.substring(
												11, line_data.length());
							boundary = 
										boundary.substring(
												0, boundary.length() - 1);
							b_check = true;
						}
					}
					// Until a boundary header is seen, boundary is empty and a line of exactly
					// four hyphens ends a message.
					if (line_data.equals("--" + boundary + "--")) {	//終端boundary
						// The temporary file must be complete and closed before mime parses it;
						// nulling bw makes the next byte open a fresh, truncated temporary file.
						bw.flush();
						bw.close();
						bw = null;
						
						// ファイル取得サブプロセス呼び出し
						if (mime(tmp_org) == 1) {
							//エラー終了(削除しない)
							return 1;
						}
						// Reached only when mime succeeds; on failure the method has already
						// returned and the temporary file stays.
						java.io.File fileDel = new java.io.File(tmp_org);	//削除用
						fileDel.delete();	//一時ファイル削除
						b_check = false;
					}
					line_data = "";
					inp_line = 0;
				}
			}

		} catch(IOException e) {	//IOException
			log.warn(LogFormat.mainMsg("03451100","IOException:DivideFile()",e.toString()));
			return 1;
		} finally {
			try {
				br.close();
				// Still open after a write error or after bytes past the last closing boundary.
				if (bw != null) {
					bw.close();
				}
			} catch (IOException e) {
				log.warn(LogFormat.mainMsg("03451101","IOException",e.toString()));
			}
		}
		return 0;
	}


	/**
	 * BufferedOutputStream取得<br>
	 * <br>
	 * <dl>
	 * <dt>【機能】</dt>
	 * <dd>BufferedOutputStreamクラスを返す。</dd>
	 * <dt>【引数】</dt>
	 * <dd>String 作成するfile名</dd>
	 * <dt>【戻り値】</dt>
	 * <dd>BufferedOutputStream 作成できない場合はnull</dd>
	 *         </dl>
	 */
	private BufferedOutputStream getBufferedWriter(String tmp_org) {
		BufferedOutputStream bw = null;

		try {
			// FileOutputStream creates or truncates the file; a missing folder or unwritable path
			// raises FileNotFoundException, reported as null.
			bw = new BufferedOutputStream(new FileOutputStream(tmp_org));
		} catch(FileNotFoundException e) {
			log.warn(LogFormat.mainMsg("03451210","FileNotFoundException:getBufferedWriter()",e.toString()));
			return null;
		}

		return bw;
	}



	/**
	 * ファイル取得サブプロセス<br>
	 * <br>
	 * <dl>
	 * <dt>【機能】</dt>
	 * <dd>内容ファイルを受信後ファイル保存ディレクトリに、添付ファイルを受信後添付ファイル保存ディレクトリに保存する。<br>
	 *            保存するファイル名に対応するファイルが既存した場合、<br><br>
	 * 内容ファイル既存：.ファイル名.連番(4桁)<br>
	 * 添付ファイル既存：.ファイル名.年月日時分秒ミリ秒<br><br>
	 * で保存を行う。</dd>
	 * <dt>【引数】</dt>
	 * <dd>String 一時ファイル名</dd>
	 * <dt>【戻り値】</dt>
	 * <dd>int 例外が発生した場合 : 1<br>
	 * 　　　それ以外　　　　　　　: 0</dd>
	 *         </dl>
	 */
	private int mime(String tmp_org) {
		MimePackDivide mpd = null;
		XMLPart xp = null;								//XMLPart
		AttachmentPart ap = null;						//MIMEボディー情報
		InfMimePart[] imp = null;						//添付ファイル情報

		try {
				// PM-Header must parse as an XMLPart and PM-Content as an AttachmentPart,
				// otherwise the method fails before writing any file.
				mpd = new MimePackDivide(tmp_org);	//Mimeオブジェクト生成
			
			//-------取り出し-------
			xp = (XMLPart)mpd.getContent("PM-Header");
			if (xp == null) {	//PM-Headerなし
				throw new MimePackException("mime() PM-Header is not found.");
			}

			
			/*
			 * 内容ファイル保存
			 * 連番チェック(保存フォルダ内のファイルと比較する)
			 * ファイルが存在しない場合そのまま保存。
			 * ファイルが存在する場合連番+1して保存
			 */

			//---元ファイル名生成
			ap = (AttachmentPart)mpd.getContent("PM-Content");	//MIME添付ファイル
			if (ap == null) {	//PM-Contentなし
				throw new MimePackException("mime() PM-Content is not found.");
			}
			// A suffix counts as taken if either the dot-prefixed or the plain name exists in
			// RECVFILE.
			java.io.File fileh = new java.io.File(
											RECVFILE
											+ File.separator
											+ "."
											+ rcvFile
											+ "."
											+ SEQ_NO);	//ファイル存在チェック用
			java.io.File file = new java.io.File(
											RECVFILE
											+ File.separator
											+ rcvFile
											+ "."
											+ SEQ_NO);	//ファイル存在チェック用
											
			String new_name;
			String security = "";

			// Example: SEQ_NO 0001 with .x.0001 present gives i_seq_no 2, new_name 0002, security
			// 0001. Padding follows the width of i_seq_no, so 0009 gives new_name 0010 but
			// security 009.
			int i_seq_no = Integer.parseInt(SEQ_NO) + 1;
			
			if(fileh.exists() || file.exists()) {	//通番チェック
				if(i_seq_no < 10) {
					new_name = "000" + i_seq_no;
					security = "000" + (i_seq_no - 1);	//セキュリティ排除用
				} else if(i_seq_no < 100) {
					new_name = "00" + i_seq_no;
					security = "00" + (i_seq_no - 1);
				} else if(i_seq_no < 1000) {
					new_name = "0" + i_seq_no;
					security = "0" + (i_seq_no - 1);
				} else {	//4桁以上
					new_name = "" + i_seq_no;
					security = "" + (i_seq_no - 1);
				}

				fileh = new java.io.File(
									RECVFILE
									+ File.separator
									+ "."
									+ rcvFile
									+ "."
									+ new_name);
				file = new java.io.File(
									RECVFILE
									+ File.separator
									+ rcvFile
									+ "."
									+ security);
				// Next suffix also taken: content is saved under the previous suffix plus a
				// millisecond timestamp, and SEQ_NO becomes new_name if the plain previous-suffix
				// file exists, else the previous suffix.
				if (fileh.exists() || file.exists()) {	//ファイル名存在チェック
					Date date = new Date();
					SimpleDateFormat formatter
                	    = new SimpleDateFormat ("yyyyMMddHHmmssSSS");
					String security_name = formatter.format(date);	//年月日時分秒
					ap.getFile(
							RECVFILE, "." + rcvFile + "."
									+ security + "." + security_name);
					if (file.exists()) {	//ファイル存在チェック　すでに存在する
						SEQ_NO = new_name;
					} else {
						SEQ_NO = security;
					}
				} else {	//存在しない
					ap.getFile(
							RECVFILE, "." + rcvFile + "." + new_name);
					SEQ_NO = new_name;	//SEQ更新
				}
			} else {	//既存しない
				// SEQ_NO stays unchanged here, so the next message tests this same suffix first
				// and then moves past it.
				ap.getFile(RECVFILE, "." + rcvFile + "." + SEQ_NO);
			}

		
			//----- ,添付ファイル保存先フォルダ名、添付ファイル指定(オリジナルファイル名)
			imp = mpd.getContents("PM-Attachment");
			// Each attachment is saved under its decoded header file name; a part without one
			// makes getFileName throw MimePackException.
			for(int i=0; i<imp.length; i++) {
				ap = (AttachmentPart)imp[i];
				String fileName = ap.getFileName();	//添付ファイル名取得

				//----添付ファイル存在チェック
				//添付ファイル名　存在->[年月日時分秒(ミリ秒)]
				java.io.File fileh2 = new java.io.File(
												RECVATTACH
												+ File.separator
												+ "."
												+ fileName);

				java.io.File file2 = new java.io.File(
												RECVATTACH
												+ File.separator
												+ fileName);
				// When the name is taken in either form, a millisecond timestamp is appended;
				// getFile still rejects names that resolve outside RECVATTACH with
				// FileNotFoundException.
				if(fileh2.exists() || file2.exists()){
					//ファイル　存在
					//年月日時分秒(ミリ秒)
					Date date = new Date();
					SimpleDateFormat formatter
	                    = new SimpleDateFormat ("yyyyMMddHHmmssSSS");
					String security_name = formatter.format(date);	//年月日時分秒

					ap.getFile(
							RECVATTACH,
							"." + fileName + "." + security_name);
				}else{
					ap.getFile(RECVATTACH, "." + fileName);
				}
			}			
		} catch(MessagingException e) {
			// Files already written for this message stay in place; DivideFile then returns 1 and
			// keeps the temporary file.
			log.warn(LogFormat.mainMsg("03451300","MessagingException:mime()",e.toString()));
			return 1;
		} catch(IOException e) {
			log.warn(LogFormat.mainMsg("03451310","MessagingException:mime()",e.toString()));
			return 1;
		} catch(MimePackException e) {
			log.warn(LogFormat.mainMsg("03451320","MimePackException:mime()",e.toString()));
			return 1;
		}

		return 0;
	}
}

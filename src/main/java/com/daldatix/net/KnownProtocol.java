/*
 * Defines a fixed catalog of network services, each carrying a port number, two flags for whether
 * it runs over TCP and over UDP, and a human-readable description. Each constant is built by the
 * four-argument constructor, which stores its values into the shared fields, and the four getters
 * return those values unchanged. The constants are declared in non-decreasing port order, so
 * values() yields them sorted by port. Several constants share a port, sometimes split by
 * transport and sometimes not, so a port number alone does not identify one constant; only the
 * constant name, as used by valueOf, is unique.
 */
package com.daldatix.net;

public enum KnownProtocol {
	/**
	 * Arguments are, in order, the port, the TCP flag, the UDP flag and the description; ECHO(7,
	 * true, true, ...) therefore marks port 7 as served over both TCP and UDP.
	 */
	ECHO(7, true, true, "Echo"),
	ICMP(8, true, true, "ICMP (Ping)"),
	QOOD(17, true, true, "Quote of the Day"),
	MSP(18, true, true, "Message Send Protocol"),
	/**
	 * A TCP flag of true with a UDP flag of false marks a TCP-only entry: isTcp() returns true and
	 * isUdp() returns false for FTP on port 21.
	 */
	FTP(21, true, false, "FTP control (command)"),
	SSH(22, true, true, "Secure Shell (SSH) used for secure logins, file transfers (scp, sftp) and port forwarding"),
	TELNET(23, true, false, "Telnet protocol unencrypted text communications"),
	SMTP(25, true, true, "Simple Mail Transfer Protocol (SMTP) used for e-mail routing between mail servers"),
	TIME(37, true, true, "TIME protocol"),
	WHOIS(43, true, false, "WHOIS protocol"),
	GRE(47, true, false, "GRE protocol"),
	TACACS(49, true, true, "TACACS Login Host protocol"),
	DNS(53, true, true, "Domain Name System (DNS)"),
	/**
	 * This is the opposite case, UDP only: isTcp() is false and isUdp() is true for port 67, and
	 * the same holds for the next two entries.
	 */
	BOOTP(67, false, true, "Bootstrap Protocol (BOOTP) Server; also used by Dynamic Host Configuration Protocol (DHCP)"),
	DHCP(68, false, true, "Bootstrap Protocol (BOOTP) Client; also used by Dynamic Host Configuration Protocol (DHCP)"),
	TFTP(69, false, true, "Trivial File Transfer Protocol (TFTP)"),
	GOPHER(70, true, false, "Gopher protocol"),
	FINGER(79, true, false, "Finger protocol"),
	HTTP(80, true, true, "Hypertext Transfer Protocol (HTTP)"),
	KERBEROS(88, true, true, "Kerberos authentication system"),
	POP2(109, true, false, "Post Office Protocol 2 (POP2)"),
	POP3(110, true, false, "Post Office Protocol 3 (POP3)"),
	SUNRPC(111, true, true, "Sun Remote Procedure Call"),
	/**
	 * IRC_IDENT and AUTH both use port 113, and IRC_IDENT is declared first. A search of values()
	 * that stops at the first port match would therefore always return IRC_IDENT for 113, even for
	 * a TCP query, although AUTH also accepts TCP.
	 */
	IRC_IDENT(113, false, true, "ident user identification system, used by IRC servers to identify users"),
	AUTH(113, true, true, "Authentication Service (auth)"),
	SFTP(115, true, false, "Simple File Transfer Protocol (SFTP)"),
	SQL(118, true, true, "SQL (Structured Query Language) Services"),
	NNTP(119, true, false, "Network News Transfer Protocol (NNTP) used for retrieving newsgroup messages"),
	NTP(123, false, true, "Network Time Protocol (NTP) used for time synchronization"),
	DCE(135, true, true, "DCE endpoint resolution"),
	NETBIOS_NAME(137, true, true, "NetBIOS NetBIOS Name Service"),
	NETBIOS_DATAGRAM(138, true, true, "NetBIOS NetBIOS Datagram Service"),
	NETBIOS_SESSION(139, true, true, "NetBIOS NetBIOS Session Service"),
	IMAP(143, true, true, "Internet Message Access Protocol (IMAP) used for retrieving, organizing, and synchronizing e-mail messages"),
	BFTP(152, true, true, "Background File Transfer Program (BFTP)[7]"),
	SGMP(153, true, true, "SGMP, Simple Gateway Monitoring Protocol"),         
	SQL_SERVICE(156, true, true, "SQL Service"),
	SNMP(161, true, true, "Simple Network Management Protocol (SNMP)"),
	SNMPTRAP(162, true, true, "Simple Network Management Protocol Trap (SNMPTRAP)[8]"),
	PNP(170, true, false, "Print-srv, Network PostScript"),
	BGP(179, true, false, "BGP (Border Gateway Protocol)"),
	IRC(194, true, true, "IRC (Internet Relay Chat)"),
	IPX(213, true, true, "IPX"), 
	MPP(218, true, true, "MPP, Message Posting Protocol"),
	IMAP3(220, true, true, "IMAP, Interactive Mail Access Protocol, version 3"),
	CHECKPOINT_FW1(256, true, false, "Check Point Security Gateway Service"),
	CHECKPOINT_RDP(259, false, true, "Check Point Security Gateway FWZ Key Negotiations - Reliable"),
	BGMP(264, true, true, "BGMP, Border Gateway Multicast Protocol"),
	CHECKPOINT_FW1_KEY(265, true, false, "Check Point Security Gateway Public Key Transfer Protocol"),
	MAC_OS_X_SERVER_ADMIN(311, true, false, "Mac OS X Server Admin (officially AppleShare IP Web administration)"),
	PKIX_TSP(318, true, true, "PKIX TSP, Time Stamp Protocol"),
	RPC2PORTMAP(369, true, true, "Rpc2portmap"),
	CLERCASE_ALBD(371, true, true, "ClearCase albd"),
	AURP(387, true, true, "AURP, AppleTalk Update-based Routing Protocol"),
	LDAP(389, true, true, "Lightweight Directory Access Protocol (LDAP)"),
	UPS(401, true, true, "UPS Uninterruptible Power Supply"),
	SLP(427, true, true, "Service Location Protocol (SLP)"),
	HTTPS(443, true, true, "Hypertext Transfer Protocol over TLS/SSL (HTTPS)"),
	SNPP(444, true, true, "SNPP, Simple Network Paging Protocol (RFC 1568)"),
	/**
	 * MS_DS and MS_DS_FILE_SHARING share port 445 but split it by transport: MS_DS is TCP only and
	 * the next entry is UDP only. Matching on port together with transport yields exactly one
	 * constant.
	 */
	MS_DS(445, true, false, "Microsoft-DS Active Directory, Windows shares"),
	MS_DS_FILE_SHARING(445, false, true, "Microsoft-DS SMB file sharing"),
	KERBEROS_PASSWORD(464, true, true, "Kerberos Change/Set password"),
	HASP(475, true, false, "tcpnethaspsrv (Hasp services, TCP/IP version)"),
	IPSEC_ISAKMP(500, false, true, "Internet Security Association and Key Management Protocol (ISAKMP)"),
	CITADEL(504, true, true, "Citadel   multiservice protocol for dedicated clients for the Citadel groupware system"),
	REXEC(512, true, false, "Rexec, Remote Process Execution"), 
	/**
	 * LOGIN (TCP) and WHO (UDP) share port 513 in the same way as SHELL and SYSLOG on 514 below.
	 * In each pair the TCP entry is declared first.
	 */
	LOGIN(513, true, false, "Login"),                             
	WHO(513, false, true, "Who"),
	SHELL(514, true, false, "Shell used to execute non-interactive commands on a remote system"),
	SYSLOG(514, false, true, "Syslog used for system logging"),
	LPD(515, true, false, "Line Printer Daemon print service"),
	TALK(517, false, true, "Talk"),
	NTALK(518, false, true, "NTalk"),
	RIP(520, false, true, "Routing RIP"),
	NCP(524, true, true, "NCP (NetWare Core Protocol) is used for a variety things such as access to primary NetWare server resources, Time Synchronization, etc."),
	TIMED(525, false, true, "Timed, Timeserver"),
	RPC(530, true, true, "RPC"),
	UUCP(540, true, false, "UUCP (Unix-to-Unix Copy Protocol)"),
	KLOGIN(543, true, false, "klogin, Kerberos login"),
	KSHELL(544, true, false, "kshell, Kerberos Remote shell"),
	DHCPV6_CLIENT(546, true, true, "DHCPv6 client"),
	DHCPV6_SERVER(547, true, true, "DHCPv6 server"),
	AFP(548, true, false, "Apple Filing Protocol (AFP) over TCP"), 
	RTSP(554, true, true, "Real Time Streaming Protocol (RTSP)"),
	RFS(556, true, false, "Remotefs, RFS, rfs_server"),
	RMONITOR(560, false, true, "rmonitor, Remote Monitor"),
	NNTPS(563, true, true, "NNTP protocol over TLS/SSL (NNTPS)"),
	HTTP_RPC(593, true, true, "HTTP RPC Ep Map, Remote procedure call over Hypertext Transfer Protocol, often used by Distributed Component Object Model services and Microsoft Exchange Server"),
	TUNNEL(604, true, false, "TUNNEL profile[10], a protocol for BEEP peers to form an application layer tunnel"),
	ASF_RMCP(623, false, true, "ASF Remote Management and Control Protocol (ASF-RMCP)"),
	IPP(631, true, true, "Internet Printing Protocol (IPP)"),
	LDAPS(636, true, true, "Lightweight Directory Access Protocol over TLS/SSL (LDAPS)"),
	MSDP(639, true, true, "MSDP, Multicast Source Discovery Protocol"),
	LDP(646, true, true, "LDP, Label Distribution Protocol, a routing protocol used in MPLS networks"),
	DHCP_FAILOVER(647, true, false, "DHCP Failover protocol[11]"),
	RRP(648, true, false, "RRP (Registry Registrar Protocol)[12]"),
	MAC_OS_X_SERVER_ADMIN_2(660, true, false, "Mac OS X Server administration"),
	ACAP(674, true, false, "ACAP (Application Configuration Access Protocol)"),
	MS_EXCHANGE_ROUTING(691, true, false, "MS Exchange Routing"),
	OLSR(698, false, true, "OLSR (Optimized Link State Routing)"),
	EPP(700, true, false, "EPP (Extensible Provisioning Protocol), a protocol for communication between domain name registries and registrars (RFC 4934)"),
	LMP(701, true, false, "LMP (Link Management Protocol (Internet))[17], a protocol that runs between a pair of nodes and is used to manage traffic engineering (TE) links"),
	IRIS(702, true, false, "IRIS[18][19] (Internet Registry Information Service) over BEEP (Blocks Extensible Exchange Protocol)[20] (RFC 3983)"),
	SILC(706, true, false, "SILC, Secure Internet Live Conferencing"),
	CISCO_TDP(711, true, false, "Cisco TDP, Tag Distribution Protocol[21][22][23] being replaced by the MPLS Label Distribution Protocol[24]"),
	TBRPF(712, true, false, "TBRPF, Topology Broadcast based on Reverse-Path Forwarding routing protocol (RFC 3684)"),
	KERBEROS_ADMIN(749, true, true, "Kerberos administration"),
	RFILE(750, true, false, "rfile"),
	/**
	 * RFILE, LOADAV and KERBEROS_IV all use port 750. LOADAV and KERBEROS_IV are both UDP only, so
	 * port plus transport still leaves two candidates; only the constant name tells them apart.
	 */
	LOADAV(750, false, true, "loadav"),
	KERBEROS_IV(750, false, true, "kerberos-iv, Kerberos version IV"),
	PUMP(751, true, true, "pump"),
	QRH(752, true, false, "qrh"),
	RRH(753, true, false, "Reverse Routing Header (rrh)[25]"),
	RSYNC(873, true, false, "rsync file synchronisation protocol"),
	FTPS_DATA(989, true, true, "FTPS Protocol (data): FTP over TLS/SSL"),
	FTPS(990, true, true, "FTPS Protocol (control): FTP over TLS/SSL"),
	NAS(991, true, true, "NAS (Netnews Administration System)"),
	TELNETS(992, true, true, "TELNET protocol over TLS/SSL"),
	IMAPS(993, true, false, "Internet Message Access Protocol over SSL (IMAPS)"),
	POP3S(995, true, false, "Post Office Protocol 3 over TLS/SSL (POP3S)"),
	IBM_NIM(1058, true, true, "nim, IBM AIX Network Installation Manager (NIM)"),
	IBM_NIMREG(1059, true, true, "nimreg, IBM AIX Network Installation Manager (NIM)"),
	SOCKS(1080, true, false, "SOCKS proxy"),
	RMI_ACTIVATION(1098, true, true, "rmiactivation, RMI Activation"),
	RMI_REGISTRY(1099, true, true, "rmiregistry, RMI Registry"),
	AUTONOC(1140, true, true, "AutoNOC protocol"),
	TRIPWIRE(1169, true, true, "Tripwire"),
	ACCELENET_ITP(1182, true, true, "AcceleNet Intelligent Transfer Protocol"),
	OPENVPN(1194, true, true, "OpenVPN"),
	KAZAA(1214, true, false, "Kazaa"),
	QUICKTIME_STREAMING_SERVER_ADMIN(1220, true, false, "QuickTime Streaming Server administration"),
	TGP(1223, true, true, "TGP, TrulyGlobal Protocol, also known as 'The Gur Protocol' (named for Gur Kimchi of TrulyGlobal)"),
	NESSUS(1241, true, true, "Nessus Security Scanner"),
	MS_SCOM(1270, true, true, "Microsoft System Center Operations Manager (SCOM) (formerly Microsoft Operations Manager (MOM)) agent"),
	IPSEC(1293, true, true, "IPSec (Internet Protocol Security)"),
	IBM_LOTUS_RPC(1352, true, false, "IBM Lotus Notes/Domino Remote Procedure Call (RPC) protocol"),
	IBM_MQ(1414, true, false, "IBM WebSphere MQ (formerly known as MQSeries)"),
	TIMBUKTU_1(1417, true, true, "Timbuktu Service 1 Port"),
	TIMBUKTU_2(1418, true, true, "Timbuktu Service 2 Port"),
	TIMBUKTU_3(1419, true, true, "Timbuktu Service 3 Port"),
	TIMBUKTU_4(1420, true, true, "Timbuktu Service 4 Port"),
	RGTP(1431, true, false, "Reverse Gossip Transport Protocol (RGTP), used to access a General-purpose Reverse-Ordered Gossip Gathering System (GROGGS) bulletin board, such as that implemented on the Cambridge University's Phoenix system"),
	MSSQL_SERVER(1433, true, false, "MSSQL (Microsoft SQL Server database management system) Server"),
	MSSQL_MONITOR(1434, false, true, "MSSQL (Microsoft SQL Server database management system) Monitor"),
	CITRIX_ICA(1494, true, false, "Citrix XenApp Independent Computing Architecture (ICA) thin client protocol"),
	MS_WINS(1512, true, true, "Microsoft Windows Internet Name Service (WINS)"),
	INGRES(1524, true, true, "ingreslock, ingres"),
	MS_SQL(1533, true, false, "IBM Sametime IM Virtual Places Chat Microsoft SQL Server"),
	LAPLINK(1547, true, true, "Laplink"),
	NOVELL_GROUPWISE(1677, true, true, "Novell GroupWise clients in client/server access mode"),
	L2TP(1701, false, true, "Layer 2 Forwarding Protocol (L2F) & Layer 2 Tunneling Protocol (L2TP)"),
	/**
	 * The whitespace between arguments here and in a few other entries has no effect on the values
	 * stored.
	 */
	H323_REGISTRATION(1719,	false, true, "H.323 Registration and alternate communication"),
	H323_CALL_SIGNALLING(1720, true, false,	"H.323 Call signalling"),
	MS_PPTP(1723, true, true, "Microsoft Point-to-Point Tunneling Protocol (PPTP)"),
	MS_MMS(1755, true, true, "Microsoft Media Services (MMS, ms-streaming)"),
	RADIUS_AUTH(1812, true, true, "radius, RADIUS authentication protocol"),
	RADIUS_ACCOUNTING(1813, true, true, "radacct, RADIUS accounting protocol"),
	MSNP(1863, true, false, "MSNP (Microsoft Notification Protocol), used by the .NET Messenger Service and a number of Instant Messaging clients"),
	MS_SSDP(1900, false, true, "Microsoft SSDP Enables discovery of UPnP devices"),
	ADOBE_RTMP(1935, true, false, "Adobe Systems Macromedia Flash Real Time Messaging Protocol (RTMP) 'plain' protocol"),
	CISCO_TCO_1(1975, false, true, "Cisco TCO (Documentation)"),
	CISCO_TCO_2(1976, false, true, "Cisco TCO (Documentation)"),
	CISCO_TCO_3(1977, false, true, "Cisco TCO (Documentation)"),
	CISCO_HSRP(1985, false, true, "Cisco HSRP"),
	CISCO_STU(1994, true, true, "Cisco STUN-SDLC (Serial Tunneling Synchronous Data Link Control) protocol"), 
	CISCO_XOT(1998, true, true, "Cisco X.25 over TCP (XOT) service"),
	CISCO_SCCP(2000, true, true, "Cisco SCCP (Skinny)"),
	FIBMGR(2010, true, false, "Check Point FIBMGR Service"),
	/**
	 * NFS and SHILP share port 2049 and are both UDP only, so no combination of the getters can
	 * tell them apart.
	 */
	NFS(2049, false, true, "Network File System"),
	SHILP(2049, false, true, "shilp"),
	RADSEC(2083, true, false, "Secure Radius Service (radsec)"),
	GNUNET(2086, true, false, "GNUnet"),
	EFORWARD(2181, true, true, "EForward-document transport system"),
	NETIQ_NCAP(2219, true, true, "NetIQ NCAP Protocol"),
	NETIQ_END2END(2220, true, true, "NetIQ End2End"),
	CISCO_MGCP(2427, false, true, "Cisco MGCP"),
	ORACLE_DB(2483, true, true, "Oracle database listening for unsecure client connections to the listener, replaces port 1521"),
	ORACLE_DBS(2484, true, true, "Oracle database listening for SSL client connections to the listener"),
	NETIQ_MONITOR_CONSOLE(2735, true, true, "NetIQ Monitor Console"),
	NPEP(2868, true, true, "Norman Proprietary Event Protocol NPEP"),
	EXCHANGE_ACTIVESYNC(2883, false, true, "Exchange ActiveSync Direct Push"),
	WAP_MMS(2948, true, true, "WAP-push Multimedia Messaging Service (MMS)"),
	WA_MMSS(2949, true, true, "WAP-pushsecure Multimedia Messaging Service (MMS)"),
	XBOX_LIVE(3074, true, true, "Xbox LIVE and/or Games for Windows - LIVE"),
	FCIP(3225, true, true, "FCIP (Fiber Channel over Internet Protocol)"),
	MS_GC(3268, true, true, "msft-gc, Microsoft Global Catalog (LDAP service which contains data from Active Directory forests)"), 
	MS_GCS(3269, true, true, "msft-gc-ssl, Microsoft Global Catalog over SSL (similar to port 3268, LDAP over SSL)"),
	OFTP(3305, true, true, "odette-ftp, Odette File Transfer Protocol (OFTP)"),
	MYSQL(3306, true, true,	"MySQL database system"),
	MS_RDP(3389, true, false, "Microsoft Terminal Server (RDP) officially registered as Windows Based Terminal (WBT)"),
	NOVELL_NDPS(3396, true, true, "Novell NDPS Printer Agent"),
	STUN(3478, true, true, "STUN, a protocol for NAT traversal"),
	/**
	 * SDDP is UDP only and SDSPP is TCP only, and both use port 3483, so transport separates this
	 * pair.
	 */
	SDDP(3483, false, true, "Slim Devices discovery protocol"),
	SDSPP(3483, true, false, "Slim Devices SlimProto protocol"),
	RAVEN_RMGMT_CTRL(3532, true, true, "Raven Remote Management Control"),
	RAVEN_RMGMT_DATA(3533, true, true, "Raven Remote Management Data"),
	TEREDO(3544, false, true, "Teredo tunneling"),
	DAAP(3689, true, false, "Digital Audio Access Protocol (DAAP) used by Apple s iTunes and AirPort Express"),
	SVN(3690, true, true, "Subversion version control system"),
	WS_DISCOVERY(3702, true, true, "Web Services Dynamic Discovery (WS-Discovery), used by various components of Windows Vista"),
	ASCOM(4096, true, true, "Bridge-Relay Element ASCOM"),
	SMARTCARD_TLS(4116, true, true, "Smartcard-TLS"),
	RWHOIS(4321, true, false, "Referral Whois (RWhois) Protocol[31]"),
	IPSEC_NAT_TRAVERSAL(4500, false, true, "IPSec NAT Traversal (RFC 3947)"),
	RTP_DATA(5004, true, true, "RTP (Real-time Transport Protocol) media data (RFC 3551, RFC 4571)"),
	RTP_CTRL(5005, true, true, "RTP (Real-time Transport Protocol) control protocol (RFC 3551, RFC 4571)"),
	SIP(5060, true, true, "Session Initiation Protocol (SIP)"),
	SIPS(5061, true, false, "Session Initiation Protocol (SIP) over TLS"),
	ICQ_AIM(5190, true, false, "ICQ and AOL Instant Messenger"),
	XMPP_CLIENT(5222, true, false, "Extensible Messaging and Presence Protocol (XMPP) client connection (RFC 3920)"),
	XMPP_SERVER(5269, true, false, "Extensible Messaging and Presence Protocol (XMPP) server connection (RFC 3920)"),
	XMPP_JEP(5298, true, true, "Extensible Messaging and Presence Protocol (XMPP) JEP-0174: Link-Local Messaging / XEP-0174: Serverless Messaging"),
	NAT_PMP(5351, true, true, "NAT Port Mapping Protocol client-requested configuration for inbound connections through network address translators"),
	MDNS(5353, false, true, "Multicast DNS (mDNS)"),
	LLMNR(5355, true, true, "LLMNR Link-Local Multicast Name Resolution, allows hosts to perform name resolution for hosts on the same local link (only provided by Windows Vista and Server 2008)"),
	POSTRE_SQL(5432, true, true, "PostgreSQL database system"),
	PCANYWERE_DATA(5631, true, false, "pcANYWHEREdata, Symantec pcAnywhere (version 7.52 and later[34])[35] data"),
	PCYANYWHERE_STAT(5632, false, true, "pcANYWHEREstat, Symantec pcAnywhere (version 7.52 and later) status"),
	HP_OPENVIEW(5814, true, true, "Hewlett-Packard Support Automation (HP OpenView Self-Healing Services)"),
	COUCH_DB(5984, true, true, "CouchDB database server"),
	X11_1(6000, true, false, "X11 used between an X client and server over the network"),
	X11_2(6001, false, true, "X11 used between an X client and server over the network"),
	PDTP(6086, true, false, "PDTP FTP like file server in a P2P network"),
	DTSPCD(6112, true, true, "dtspcd a network daemon that accepts requests from clients to execute commands and launch applications remotely"),
	GNUTELLA_SVC(6346, true, true, "gnutella-svc, Gnutella (FrostWire, Limewire, Shareaza, etc.)"),
	GNUTELLA_RTR(6347, true, true, "gnutella-rtr, Gnutella alternate"),
	OFTPS(6619, true, true, "odette-ftps, Odette File Transfer Protocol (OFTP) over TLS/SSL"),
	IRC_1(6665, true, false, "Internet Relay Chat"),
	IRC_2(6666,	true, false, "Internet Relay Chat"),	
	IRC_3(6667, true, false, "Internet Relay Chat"),
	IRC_4(6668, true, false, "Internet Relay Chat"),
	IRC_5(6669, true, false, "Internet Relay Chat"),
	RTPS_DDS_DISCOVERY(7400, true, true, "RTPS (Real Time Publish Subscribe) DDS Discovery"),
	RTPDS_DDS_USER_TRAFFIC(7401, true, true, "RTPS (Real Time Publish Subscribe) DDS User-Traffic"),
	RTPS_DDS_META_TRAFFIC(7402, true, true, "RTPS (Real Time Publish Subscribe) DDS Meta-Traffic"),
	HTTP_ALT(8080, true, false, "HTTP alternate (http_alt) commonly used for Web proxy and caching server, or for running a Web server as a non-root user"),
	PRIVOXY(8118, true, false,	"Privoxy advertisement-filtering Web proxy"),
	POLIPO(8123, true, false, "Polipo Web proxy"),
	DALDATIX_PROTOCOL(8181, true, false, "Acme Communications"),
	WSUS_ALT_1(8530, true, false, "WSUS Alternate Port 1"),
	WSUS_ALT_2(8531, true, false, "WSUS Alternate Port 2"),
	MNGSUITE(9535, true, false, "mngsuite, LANDesk Management Suite Remote Control"),
	WEBDAV_SRC(9800, true, true, "WebDAV Source"),
	NETIQ_ENDPOINT_1(10113, true, true, "NetIQ Endpoint"),
	NETIQ_QCHECK(10114, true, true, "NetIQ Qcheck"),
	NETIQ_ENDPOINT_2(10115, true, true, "NetIQ Endpoint"),
	NETIQ_VOIP_ASSESSOR(10116, true, true, "NetIQ VoIP Assessor"),
	CHECKPOINT_CPMI(18190, true, false, "Check Point CPMI (CP Management Interface)"),
	CHECKPOINT_CPD(18191, true, false, "Check Point CPD (CP Deamon)"),
	QUAKE_SERVER(26000, true, true, "id Software's Quake server"),
	/**
	 * TRACEROUTE carries the highest port in the list, 33434, so it is the last element of
	 * values(). The semicolon after it ends the constant list, and any new constant must go before
	 * it.
	 */
	TRACEROUTE(33434, true, true, "traceroute");
	
	/**
	 * These fields are package-private and not final, so code in com.daldatix.net can change a
	 * constant's port or flags at runtime. Such a change is seen by every user of the enum,
	 * because each constant exists only once per class loader.
	 */
	int port;
	/**
	 * The two flags are independent. Both true means the service is listed for both transports,
	 * and a caller that wants a single transport has to test each flag itself.
	 */
	boolean tcp;
	boolean udp;
	/**
	 * Descriptions are free text and may contain bracketed markers such as "[7]" or
	 * "[21][22][23]". getFriendlyName returns them with those markers intact.
	 */
	String friendlyName;
	
	/**
	 * A constant declared without arguments would use this constructor and keep the field
	 * defaults: port 0, both flags false and friendlyName null. Code reading these values would
	 * then see a service with no transport and no description.
	 */
	private KnownProtocol() {}
	
	/**
	 * Values are stored exactly as given, without checks. Nothing here bounds the port to 0 to
	 * 65535, rejects a null description or requires at least one transport flag, so each
	 * constant's arguments must already be correct.
	 */
	private KnownProtocol(final int port, final boolean tcp, final boolean udp, final String friendlyName) {
		this.port = port;
		this.tcp = tcp;
		this.udp = udp;
		this.friendlyName = friendlyName;
	}
	
	/**
	 * Returns the stored description unchanged. It is null only if the no-argument constructor was
	 * used or the field was later set to null.
	 */
	public String getFriendlyName() {
		return this.friendlyName;
	}
	
	/**
	 * Returns the current value of the port field, which starts as the first constructor argument.
	 * Because other constants may hold the same value, the result cannot be used on its own to map
	 * back to a single constant.
	 */
	public int getDefaultPort() {
		return this.port;
	}
	
	/**
	 * Reports the TCP flag as currently stored. For FTP it returns true and for BOOTP false.
	 */
	public boolean isTcp() {
		return this.tcp;
	}
	
	/**
	 * Reports the UDP flag as currently stored. For FTP it returns false and for BOOTP true; SSH
	 * returns true from both this method and isTcp().
	 */
	public boolean isUdp() {
		return this.udp;
	}
	

}

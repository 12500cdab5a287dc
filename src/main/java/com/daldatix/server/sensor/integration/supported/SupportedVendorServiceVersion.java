/*
 * Defines a fixed catalogue of product versions arranged as a tree under each
 * SupportedVendorService. Each constant names either a service, which makes it a root, or an
 * earlier constant as its parent, in which case it copies that parent's vendor service. Every
 * constant also holds a display name, an optional end-of-support day that is parsed into a
 * Calendar while the enum initializes, and an optional list of versions it follows.
 * isSubversionOrEquals answers membership by climbing parents only. Constants are built in
 * declaration order and a child reads its parent while being built, so a parent must be declared
 * above its children.
 */
package com.daldatix.server.sensor.integration.supported;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * The type of the third constructor argument picks the overload. A SupportedVendorService makes a
 * root with no parent, and a SupportedVendorServiceVersion makes the constant a child of that
 * version. Any further arguments are collected into previousVersions. When none are given, that
 * field is an empty array, not null.
 */
public enum SupportedVendorServiceVersion {

    /**
     * A null end-of-support string leaves endOfSupport null, so getEndOfSupportDate returns null
     * here and for every other constant declared with null in that position.
     */
    ADVANCED_MONITORED_DEVICE("Advanced Monitored Device", null, SupportedVendorService.ADVANCED_MONITORED_DEVICE),

    // Microsoft Windows service versions. We don't define versions using previousVersions property, everything
    // uses the main version only
    MICROSOFT_WINDOWS_SERVER_2003("Microsoft Windows Server 2003", null, SupportedVendorService.MICROSOFT_WINDOWS),
    MICROSOFT_WINDOWS_SERVER_2008("Microsoft Windows Server 2008", null, SupportedVendorService.MICROSOFT_WINDOWS),
    MICROSOFT_WINDOWS_SERVER_2008_R2("Microsoft Windows Server 2008 R2", null, SupportedVendorService.MICROSOFT_WINDOWS),

    // Check Point SecurePlatform service version. Kernel 2.4 is the major version, kernel 2.6 (and any other kernel) would
    // have a version of its own
    CHECK_POINT_SPLAT_2_4("Check Point SecurePlatform 2.4", null, SupportedVendorService.CHECK_POINT_SPLAT),
    /**
     * A version is passed where the root above passes a service, so this constant gets a parent.
     * It inherits the parent's vendor service, and isSubversionOrEquals called with that parent
     * returns true for it.
     */
    CHECK_POINT_SPLAT_2_4_PRO("Check Point SecurePlatform Pro 2.4", null, CHECK_POINT_SPLAT_2_4),
    CHECK_POINT_SPLAT_2_6("Check Point SecurePlatform 2.6", null, SupportedVendorService.CHECK_POINT_SPLAT),
    CHECK_POINT_SPLAT_2_6_PRO("Check Point SecurePlatform Pro 2.6", null, CHECK_POINT_SPLAT_2_6),
    CHECK_POINT_SPLAT_R65_2_6_AS_HFA("Check Point SecurePlatform 2.6 for R65 (installed on top of 2.4 kernel)", null, CHECK_POINT_SPLAT_2_6),

    // Check Point GAIA.
    CHECK_POINT_GAIA("Check Point GAiA", null, SupportedVendorService.CHECK_POINT_GAIA),

    // Check Point Crossbeam
    CHECK_POINT_CROSSBEAM("Check Point Linux On Crossbeam", null, SupportedVendorService.CHECK_POINT_CROSSBEAM),

    //Check Point IPSO main versions:
    CHECK_POINT_IPSO_3("Check Point IPSO 3", "2010-02-01", SupportedVendorService.CHECK_POINT_IPSO),

    // Check Point IPSO 3 versions
    CHECK_POINT_IPSO_3_7("Check Point IPSO 3.7", "2010-02-01", CHECK_POINT_IPSO_3),
    CHECK_POINT_IPSO_3_7_1("Check Point IPSO 3.7.1", "2010-02-01", CHECK_POINT_IPSO_3),
    CHECK_POINT_IPSO_3_7_89("Check Point IPSO 3.7.89", "2010-02-01", CHECK_POINT_IPSO_3),
    CHECK_POINT_IPSO_3_7_90("Check Point IPSO 3.7.90", "2010-02-01", CHECK_POINT_IPSO_3),
    CHECK_POINT_IPSO_3_8("Check Point IPSO 3.8", "2010-02-01", CHECK_POINT_IPSO_3),
    CHECK_POINT_IPSO_3_8_1("Check Point IPSO 3.8.1", "2010-02-01", CHECK_POINT_IPSO_3),
    /**
     * No date string is given here, so this constant has no end of support even though its parent
     * has one. Dates are parsed per constant and are never taken from the parent.
     */
    CHECK_POINT_IPSO_3_9("Check Point IPSO 3.9", null, CHECK_POINT_IPSO_3),
    CHECK_POINT_IPSO_4_0("Check Point IPSO 4.0", "2010-02-01", CHECK_POINT_IPSO_3),
    CHECK_POINT_IPSO_4_0_1("Check Point IPSO 4.0.1", null, CHECK_POINT_IPSO_3),
    CHECK_POINT_IPSO_4_1("Check Point IPSO 4.1", "2010-02-01", CHECK_POINT_IPSO_3),
    CHECK_POINT_IPSO_4_2("Check Point IPSO 4.2", null, CHECK_POINT_IPSO_3),

    // Check Point IPSO 6 versions
    CHECK_POINT_IPSO_6("Check Point IPSO 6", null, SupportedVendorService.CHECK_POINT_IPSO),
    /**
     * The root above has a null date while its children have dates, so a caller that reads only
     * the root gets null.
     */
    CHECK_POINT_IPSO_6_0("Check Point IPSO 6.0", "2010-09-01", CHECK_POINT_IPSO_6),
    CHECK_POINT_IPSO_6_0_7("Check Point IPSO 6.0.7", "2010-09-01", CHECK_POINT_IPSO_6),
    CHECK_POINT_IPSO_6_1("Check Point IPSO 6.1", "2010-09-01", CHECK_POINT_IPSO_6),
    CHECK_POINT_IPSO_6_2("Check Point IPSO 6.2", null, CHECK_POINT_IPSO_6),

    //Check Point NG/NGX
    CHECK_POINT_FIREWALL_NG_R55("Check Point R55 Firewall", "2008-06-30", SupportedVendorService.CHECK_POINT_FIREWALL),
    CHECK_POINT_FIREWALL_NGX_R60("Check Point NGX R60 Firewall", "2009-05-31", SupportedVendorService.CHECK_POINT_FIREWALL),
    
    // Check Point firewall versions
    CHECK_POINT_FIREWALL_NGX_R65("Check Point NGX R65 Firewall", "2011-03-31" , SupportedVendorService.CHECK_POINT_FIREWALL),
        /**
         * The sub-versions in this group all name the release constant as their parent, so the
         * tree is only two levels deep. Their order relative to each other is expressed only
         * through the trailing previousVersions arguments.
         */
        CHECK_POINT_FIREWALL_NGX_R65_NO_HFA("Check Point NGX R65 (no HFA) Firewall", "2011-03-31", CHECK_POINT_FIREWALL_NGX_R65),
            /**
             * Arguments after the parent become previousVersions. Here that is the no-HFA
             * constant, and each later hotfix names the one before it, forming a chain that
             * isSubversionOrEquals does not follow.
             */
            CHECK_POINT_FIREWALL_NGX_R65_1_100("Check Point NGX R65.1.100 Firewall", "2011-03-31", CHECK_POINT_FIREWALL_NGX_R65, CHECK_POINT_FIREWALL_NGX_R65_NO_HFA),
            CHECK_POINT_FIREWALL_NGX_R65_2_100("Check Point NGX R65.2.100 Firewall", "2012-05-31", CHECK_POINT_FIREWALL_NGX_R65, CHECK_POINT_FIREWALL_NGX_R65_1_100),
            CHECK_POINT_FIREWALL_NGX_R65_HFA_01("Check Point NGX R65 (HFA 01) Firewall", "2011-03-31", CHECK_POINT_FIREWALL_NGX_R65, CHECK_POINT_FIREWALL_NGX_R65_NO_HFA),
            CHECK_POINT_FIREWALL_NGX_R65_HFA_02("Check Point NGX R65 (HFA 02) Firewall", "2011-03-31", CHECK_POINT_FIREWALL_NGX_R65, CHECK_POINT_FIREWALL_NGX_R65_HFA_01),
            CHECK_POINT_FIREWALL_NGX_R65_HFA_25("Check Point NGX R65 (HFA 25) Firewall", "2011-03-31", CHECK_POINT_FIREWALL_NGX_R65, CHECK_POINT_FIREWALL_NGX_R65_HFA_02),
            /**
             * No previous versions are given, so this constant's array is empty. A later hotfix
             * joins this branch back into the main chain by listing it.
             */
            CHECK_POINT_FIREWALL_NGX_R65_KERNEL_2_6("Check Point NGX R65 with Kernel 2.6 Firewall", "2011-03-31", CHECK_POINT_FIREWALL_NGX_R65),
            /**
             * Two previous versions are given, so previousVersions has length two and keeps them
             * in argument order.
             */
            CHECK_POINT_FIREWALL_NGX_R65_HFA_30("Check Point NGX R65 (HFA 30) Firewall", "2011-03-31", CHECK_POINT_FIREWALL_NGX_R65, CHECK_POINT_FIREWALL_NGX_R65_HFA_02, CHECK_POINT_FIREWALL_NGX_R65_HFA_25),
            CHECK_POINT_FIREWALL_NGX_R65_HFA_40("Check Point NGX R65 (HFA 40) Firewall", "2011-03-31", CHECK_POINT_FIREWALL_NGX_R65, CHECK_POINT_FIREWALL_NGX_R65_HFA_30),
            CHECK_POINT_FIREWALL_NGX_R65_HFA_50("Check Point NGX R65 (HFA 50) Firewall", "2011-03-31", CHECK_POINT_FIREWALL_NGX_R65, CHECK_POINT_FIREWALL_NGX_R65_HFA_40),
            CHECK_POINT_FIREWALL_NGX_R65_HFA_60("Check Point NGX R65 (HFA 60) Firewall", "2011-03-31", CHECK_POINT_FIREWALL_NGX_R65, CHECK_POINT_FIREWALL_NGX_R65_HFA_50, CHECK_POINT_FIREWALL_NGX_R65_KERNEL_2_6),
            CHECK_POINT_FIREWALL_NGX_R65_HFA_70("Check Point NGX R65 (HFA 70) Firewall", "2011-03-31", CHECK_POINT_FIREWALL_NGX_R65, CHECK_POINT_FIREWALL_NGX_R65_HFA_60),

    CHECK_POINT_FIREWALL_R65_VSX("Check Point VSX NGX R65 Firewall", "2013-05-31", SupportedVendorService.CHECK_POINT_FIREWALL),
        
        CHECK_POINT_FIREWALL_R65_VSX_NO_HFA("Check Point VSX NGX R65 (no HFA) Firewall", "2013-05-31", CHECK_POINT_FIREWALL_R65_VSX),
            CHECK_POINT_FIREWALL_R65_VSX_HFA_10("Check Point VSX NGX R65 (HFA 10) Firewall", "2013-05-31", CHECK_POINT_FIREWALL_R65_VSX, CHECK_POINT_FIREWALL_R65_VSX_NO_HFA),
            CHECK_POINT_FIREWALL_R65_VSX_HFA_20("Check Point VSX NGX R65 (HFA 20) Firewall", "2013-05-31", CHECK_POINT_FIREWALL_R65_VSX, CHECK_POINT_FIREWALL_R65_VSX_HFA_10),

    CHECK_POINT_FIREWALL_R67("Check Point NGX VSX R67 Firewall", "2014-05-31", SupportedVendorService.CHECK_POINT_FIREWALL), 
	
        CHECK_POINT_FIREWALL_R67_NO_HFA("Check Point NGX VSX R67 (no HFA) Firewall", "2014-05-31", CHECK_POINT_FIREWALL_R67),
            CHECK_POINT_FIREWALL_R67_HFA_10("Check Point NGX VSX R67 (HFA 10) Firewall", "2014-05-31", CHECK_POINT_FIREWALL_R67, CHECK_POINT_FIREWALL_R67_NO_HFA),
    
    CHECK_POINT_FIREWALL_R70("Check Point R70 Firewall", "2013-03-31", SupportedVendorService.CHECK_POINT_FIREWALL), 

        CHECK_POINT_FIREWALL_R70_NO_HFA("Check Point R70 (no HFA) Firewall", "2013-03-31", CHECK_POINT_FIREWALL_R70),
            CHECK_POINT_FIREWALL_R70_HFA_10("Check Point R70 (HFA 10) Firewall", "2013-03-31", CHECK_POINT_FIREWALL_R70, CHECK_POINT_FIREWALL_R70_NO_HFA),
            CHECK_POINT_FIREWALL_R70_HFA_20("Check Point R70 (HFA 20) Firewall", "2013-03-31", CHECK_POINT_FIREWALL_R70, CHECK_POINT_FIREWALL_R70_HFA_10),
            CHECK_POINT_FIREWALL_R70_HFA_30("Check Point R70 (HFA 30) Firewall", "2013-03-31", CHECK_POINT_FIREWALL_R70, CHECK_POINT_FIREWALL_R70_HFA_20),
            CHECK_POINT_FIREWALL_R70_HFA_40("Check Point R70 (HFA 40) Firewall", "2013-03-31", CHECK_POINT_FIREWALL_R70, CHECK_POINT_FIREWALL_R70_HFA_30),
            CHECK_POINT_FIREWALL_R70_HFA_50("Check Point R70 (HFA 50) Firewall", "2013-03-31", CHECK_POINT_FIREWALL_R70, CHECK_POINT_FIREWALL_R70_HFA_40),

    CHECK_POINT_FIREWALL_R71("Check Point R71 Firewall", "2014-04-30", SupportedVendorService.CHECK_POINT_FIREWALL), 

        CHECK_POINT_FIREWALL_R71_NO_HFA("Check Point R71 (no HFA) Firewall", "2014-04-30", CHECK_POINT_FIREWALL_R71),
            CHECK_POINT_FIREWALL_R71_HFA_10("Check Point R71 (HFA 10) Firewall", "2014-04-30", CHECK_POINT_FIREWALL_R71, CHECK_POINT_FIREWALL_R71_NO_HFA),
            CHECK_POINT_FIREWALL_R71_HFA_20("Check Point R71 (HFA 20) Firewall", "2014-04-30", CHECK_POINT_FIREWALL_R71, CHECK_POINT_FIREWALL_R71_HFA_10),
            CHECK_POINT_FIREWALL_R71_HFA_30("Check Point R71 (HFA 30) Firewall", "2014-04-30", CHECK_POINT_FIREWALL_R71, CHECK_POINT_FIREWALL_R71_HFA_20),
            CHECK_POINT_FIREWALL_R71_HFA_40("Check Point R71 (HFA 40) Firewall", "2014-04-30", CHECK_POINT_FIREWALL_R71, CHECK_POINT_FIREWALL_R71_HFA_30),
	    CHECK_POINT_FIREWALL_R71_HFA_50("Check Point R71 (HFA 50) Firewall", "2014-04-30", CHECK_POINT_FIREWALL_R71, CHECK_POINT_FIREWALL_R71_HFA_40),

    CHECK_POINT_FIREWALL_R75("Check Point R75 Firewall", "2015-01-31", SupportedVendorService.CHECK_POINT_FIREWALL), 

        CHECK_POINT_FIREWALL_R75_NO_HFA("Check Point R75 (no HFA) Firewall", "2015-01-31", CHECK_POINT_FIREWALL_R75),
            CHECK_POINT_FIREWALL_R75_HFA_10("Check Point R75 (HFA 10) Firewall", "2015-01-31", CHECK_POINT_FIREWALL_R75, CHECK_POINT_FIREWALL_R75_NO_HFA),
            CHECK_POINT_FIREWALL_R75_HFA_20("Check Point R75 (HFA 20) Firewall", "2015-08-31", CHECK_POINT_FIREWALL_R75, CHECK_POINT_FIREWALL_R75_HFA_10),
            CHECK_POINT_FIREWALL_R75_HFA_30("Check Point R75 (HFA 30) Firewall", "2015-01-31", CHECK_POINT_FIREWALL_R75, CHECK_POINT_FIREWALL_R75_HFA_20),
            CHECK_POINT_FIREWALL_R75_HFA_40("Check Point R75 (HFA 40) Firewall", "2016-04-30", CHECK_POINT_FIREWALL_R75, CHECK_POINT_FIREWALL_R75_HFA_30),
		/**
		 * No previous versions are given, so this constant has an empty array. The next hotfix
		 * names HFA 40, not this constant, as its predecessor.
		 */
		CHECK_POINT_FIREWALL_R75_HFA_40VS("Check Point R75 (HFA 40VS) Firewall", "2016-07-31", CHECK_POINT_FIREWALL_R75),

	    CHECK_POINT_FIREWALL_R75_HFA_45("Check Point R75 (HFA 45) Firewall", "2016-04-30", CHECK_POINT_FIREWALL_R75, CHECK_POINT_FIREWALL_R75_HFA_40),
		CHECK_POINT_FIREWALL_R75_HFA_46("Check Point R75 (HFA 46) Firewall", "2016-04-30", CHECK_POINT_FIREWALL_R75, CHECK_POINT_FIREWALL_R75_HFA_45),
		CHECK_POINT_FIREWALL_R75_HFA_47("Check Point R75 (HFA 47) Firewall", "2016-04-30", CHECK_POINT_FIREWALL_R75, CHECK_POINT_FIREWALL_R75_HFA_46),
    
    CHECK_POINT_FIREWALL_R76("Check Point R76 Firewall", "2017-02-28", SupportedVendorService.CHECK_POINT_FIREWALL),
    
        CHECK_POINT_FIREWALL_R76_NO_HFA("Check Point R76 (no HFA) Firewall", "2017-02-28", CHECK_POINT_FIREWALL_R76),
    
    CHECK_POINT_FIREWALL_R77("Check Point R77 Firewall", "2017-08-31", SupportedVendorService.CHECK_POINT_FIREWALL),

        CHECK_POINT_FIREWALL_R77_NO_HFA("Check Point R77 (no HFA) Firewall", "2017-08-31", CHECK_POINT_FIREWALL_R77),
		/**
		 * The parent is the no-HFA constant rather than the release root, so this constant is
		 * three levels deep. Its vendor service is copied twice down the chain, and
		 * isSubversionOrEquals reaches the root in two recursive steps.
		 */
		CHECK_POINT_FIREWALL_R77_10("Check Point R77 (HFA 10) Firewall", "2017-08-31", CHECK_POINT_FIREWALL_R77_NO_HFA),
		CHECK_POINT_FIREWALL_R77_20("Check Point R77 (HFA 20) Firewall", "2017-08-31", CHECK_POINT_FIREWALL_R77_NO_HFA),
		CHECK_POINT_FIREWALL_R77_30("Check Point R77 (HFA 30) Firewall", "2017-08-31", CHECK_POINT_FIREWALL_R77_NO_HFA),
    
    // Check Point VPN-1
    CHECK_POINT_SMART_CENTER_NGX_R60("Check Point NGX R60 SmartCenter", "2009-05-31", SupportedVendorService.CHECK_POINT_SECURITY_MANAGEMENT),
    CHECK_POINT_SMART_CENTER_NGX_R65("Check Point NGX R65 SmartCenter", "2011-03-31", SupportedVendorService.CHECK_POINT_SECURITY_MANAGEMENT),
    
        CHECK_POINT_SMART_CENTER_NGX_R65_NO_HFA("Check Point NGX R65 (no HFA) SmartCenter", "2011-03-31", CHECK_POINT_SMART_CENTER_NGX_R65, CHECK_POINT_SMART_CENTER_NGX_R65),
            CHECK_POINT_SMART_CENTER_NGX_R65_HFA_01("Check Point NGX R65 (HFA 01) SmartCenter", "2011-03-31", CHECK_POINT_SMART_CENTER_NGX_R65, CHECK_POINT_SMART_CENTER_NGX_R65_NO_HFA),
            CHECK_POINT_SMART_CENTER_NGX_R65_HFA_02("Check Point NGX R65 (HFA 02) SmartCenter", "2011-03-31", CHECK_POINT_SMART_CENTER_NGX_R65, CHECK_POINT_SMART_CENTER_NGX_R65_HFA_01),
            CHECK_POINT_SMART_CENTER_NGX_R65_HFA_30("Check Point NGX R65 (HFA 30) SmartCenter", "2011-03-31", CHECK_POINT_SMART_CENTER_NGX_R65, CHECK_POINT_SMART_CENTER_NGX_R65_HFA_02),
            CHECK_POINT_SMART_CENTER_NGX_R65_HFA_40("Check Point NGX R65 (HFA 40) SmartCenter", "2011-03-31", CHECK_POINT_SMART_CENTER_NGX_R65, CHECK_POINT_SMART_CENTER_NGX_R65_HFA_30),
            CHECK_POINT_SMART_CENTER_NGX_R65_HFA_50("Check Point NGX R65 (HFA 50) SmartCenter", "2011-03-31", CHECK_POINT_SMART_CENTER_NGX_R65, CHECK_POINT_SMART_CENTER_NGX_R65_HFA_40),
            CHECK_POINT_SMART_CENTER_NGX_R65_HFA_60("Check Point NGX R65 (HFA 60) SmartCenter", "2011-03-31", CHECK_POINT_SMART_CENTER_NGX_R65, CHECK_POINT_SMART_CENTER_NGX_R65_HFA_50),
            CHECK_POINT_SMART_CENTER_NGX_R65_HFA_70("Check Point NGX R65 (HFA 70) SmartCenter", "2011-03-31", CHECK_POINT_SMART_CENTER_NGX_R65, CHECK_POINT_SMART_CENTER_NGX_R65_HFA_60),

    CHECK_POINT_SECURITY_MANAGEMENT_R70("Check Point R70 Security Management", "2013-03-31", SupportedVendorService.CHECK_POINT_SECURITY_MANAGEMENT),
    
        CHECK_POINT_SECURITY_MANAGEMENT_R70_NO_HFA("Check Point R70 (no HFA) Security Management", "2013-03-31", CHECK_POINT_SECURITY_MANAGEMENT_R70),	
            CHECK_POINT_SECURITY_MANAGEMENT_R70_HFA_10("Check Point R70 (HFA 10) Security Management", "2013-03-31", CHECK_POINT_SECURITY_MANAGEMENT_R70, CHECK_POINT_SECURITY_MANAGEMENT_R70_NO_HFA),
            CHECK_POINT_SECURITY_MANAGEMENT_R70_HFA_20("Check Point R70 (HFA 20) Security Management", "2013-03-31", CHECK_POINT_SECURITY_MANAGEMENT_R70, CHECK_POINT_SECURITY_MANAGEMENT_R70_HFA_10),
            CHECK_POINT_SECURITY_MANAGEMENT_R70_HFA_30("Check Point R70 (HFA 30) Security Management", "2013-03-31", CHECK_POINT_SECURITY_MANAGEMENT_R70, CHECK_POINT_SECURITY_MANAGEMENT_R70_HFA_20),
            CHECK_POINT_SECURITY_MANAGEMENT_R70_HFA_40("Check Point R70 (HFA 40) Security Management", "2013-03-31", CHECK_POINT_SECURITY_MANAGEMENT_R70, CHECK_POINT_SECURITY_MANAGEMENT_R70_HFA_30),
            CHECK_POINT_SECURITY_MANAGEMENT_R70_HFA_50("Check Point R70 (HFA 50) Security Management", "2013-03-31", CHECK_POINT_SECURITY_MANAGEMENT_R70, CHECK_POINT_SECURITY_MANAGEMENT_R70_HFA_40),

    CHECK_POINT_SECURITY_MANAGEMENT_R71("Check Point R71 Security Management", "2014-04-30", SupportedVendorService.CHECK_POINT_SECURITY_MANAGEMENT),
    
        CHECK_POINT_SECURITY_MANAGEMENT_R71_NO_HFA("Check Point R71 (no HFA) Security Management", "2014-04-30", CHECK_POINT_SECURITY_MANAGEMENT_R71),
            CHECK_POINT_SECURITY_MANAGEMENT_R71_HFA_10("Check Point R71 (HFA 10) Security Management", "2014-04-30", CHECK_POINT_SECURITY_MANAGEMENT_R71, CHECK_POINT_SECURITY_MANAGEMENT_R71_NO_HFA),
            CHECK_POINT_SECURITY_MANAGEMENT_R71_HFA_20("Check Point R71 (HFA 20) Security Management", "2014-04-30", CHECK_POINT_SECURITY_MANAGEMENT_R71, CHECK_POINT_SECURITY_MANAGEMENT_R71_HFA_10),
            CHECK_POINT_SECURITY_MANAGEMENT_R71_HFA_30("Check Point R71 (HFA 30) Security Management", "2014-04-30", CHECK_POINT_SECURITY_MANAGEMENT_R71, CHECK_POINT_SECURITY_MANAGEMENT_R71_HFA_20),
            CHECK_POINT_SECURITY_MANAGEMENT_R71_HFA_40("Check Point R71 (HFA 40) Security Management", "2014-04-30", CHECK_POINT_SECURITY_MANAGEMENT_R71, CHECK_POINT_SECURITY_MANAGEMENT_R71_HFA_30),
            CHECK_POINT_SECURITY_MANAGEMENT_R71_HFA_50("Check Point R71 (HFA 50) Security Management", "2014-04-30", CHECK_POINT_SECURITY_MANAGEMENT_R71, CHECK_POINT_SECURITY_MANAGEMENT_R71_HFA_40),

    CHECK_POINT_SECURITY_MANAGEMENT_R75("Check Point R75 Security Management", "2015-01-31", SupportedVendorService.CHECK_POINT_SECURITY_MANAGEMENT),

        CHECK_POINT_SECURITY_MANAGEMENT_R75_NO_HFA("Check Point R75 (no HFA) Security Management", "2015-01-31", CHECK_POINT_SECURITY_MANAGEMENT_R75),
            CHECK_POINT_SECURITY_MANAGEMENT_R75_HFA_10("Check Point R75 (HFA 10) Security Management", "2015-01-31", CHECK_POINT_SECURITY_MANAGEMENT_R75, CHECK_POINT_SECURITY_MANAGEMENT_R75_NO_HFA),
            CHECK_POINT_SECURITY_MANAGEMENT_R75_HFA_20("Check Point R75 (HFA 20) Security Management", "2015-01-31", CHECK_POINT_SECURITY_MANAGEMENT_R75, CHECK_POINT_SECURITY_MANAGEMENT_R75_HFA_10),
            CHECK_POINT_SECURITY_MANAGEMENT_R75_HFA_30("Check Point R75 (HFA 30) Security Management", "2015-01-31", CHECK_POINT_SECURITY_MANAGEMENT_R75, CHECK_POINT_SECURITY_MANAGEMENT_R75_HFA_20),
            
            CHECK_POINT_SECURITY_MANAGEMENT_R75_HFA_40("Check Point R75 (HFA 40) Security Management", "2016-04-30", CHECK_POINT_SECURITY_MANAGEMENT_R75, CHECK_POINT_SECURITY_MANAGEMENT_R75_HFA_30),
            CHECK_POINT_SECURITY_MANAGEMENT_R75_HFA_40VS("Check Point R75 (HFA 40VS) Security Management", "2016-04-30", CHECK_POINT_SECURITY_MANAGEMENT_R75),
            
            CHECK_POINT_SECURITY_MANAGEMENT_R75_HFA_45("Check Point R75 (HFA 45) Security Management", "2016-04-30", CHECK_POINT_SECURITY_MANAGEMENT_R75, CHECK_POINT_SECURITY_MANAGEMENT_R75_HFA_40),
            CHECK_POINT_SECURITY_MANAGEMENT_R75_HFA_46("Check Point R75 (HFA 46) Security Management", "2016-04-30", CHECK_POINT_SECURITY_MANAGEMENT_R75, CHECK_POINT_SECURITY_MANAGEMENT_R75_HFA_45),
            CHECK_POINT_SECURITY_MANAGEMENT_R75_HFA_47("Check Point R75 (HFA 47) Security Management", "2016-04-30", CHECK_POINT_SECURITY_MANAGEMENT_R75, CHECK_POINT_SECURITY_MANAGEMENT_R75_HFA_46),
    
    CHECK_POINT_SECURITY_MANAGEMENT_R76("Check Point R76 Security Management", "2017-02-28", SupportedVendorService.CHECK_POINT_SECURITY_MANAGEMENT),
    
            CHECK_POINT_SECURITY_MANAGEMENT_R76_NO_HFA("Check Point R76 (no HFA) Security Management", "2017-02-28", CHECK_POINT_SECURITY_MANAGEMENT_R76),
            
    CHECK_POINT_SECURITY_MANAGEMENT_R77("Check Point R77 Security Management", "2017-08-31", SupportedVendorService.CHECK_POINT_SECURITY_MANAGEMENT),
    
            CHECK_POINT_SECURITY_MANAGEMENT_R77_NO_HFA("Check Point R77 (no HFA) Security Management", "2017-08-31", CHECK_POINT_SECURITY_MANAGEMENT_R77),
            	CHECK_POINT_SECURITY_MANAGEMENT_R77_10("Check Point R77 (HFA 10) Security Management", "2017-08-31", CHECK_POINT_SECURITY_MANAGEMENT_R77_NO_HFA),
            	CHECK_POINT_SECURITY_MANAGEMENT_R77_20("Check Point R77 (HFA 20) Security Management", "2017-08-31", CHECK_POINT_SECURITY_MANAGEMENT_R77_NO_HFA),
            	CHECK_POINT_SECURITY_MANAGEMENT_R77_30("Check Point R77 (HFA 30) Security Management", "2017-08-31", CHECK_POINT_SECURITY_MANAGEMENT_R77_NO_HFA),

    CHECK_POINT_61K("Check Point 61000", null, SupportedVendorService.CHECK_POINT_61K),

    // ScreenOS
    JUNIPER_SCREENOS_6("Juniper ScreenOS 6", null, SupportedVendorService.JUNIPER_SCREENOS),
    JUNIPER_SCREENOS_6_0("Juniper ScreenOS 6.0", "2011-04-19", JUNIPER_SCREENOS_6),
    JUNIPER_SCREENOS_6_1("Juniper ScreenOS 6.1", "2012-01-28", JUNIPER_SCREENOS_6, JUNIPER_SCREENOS_6_0),
    JUNIPER_SCREENOS_6_2("Juniper ScreenOS 6.2", "2013-12-31", JUNIPER_SCREENOS_6, JUNIPER_SCREENOS_6_1),
    JUNIPER_SCREENOS_6_3("Juniper ScreenOS 6.3", "2019-12-31", JUNIPER_SCREENOS_6, JUNIPER_SCREENOS_6_2),

    // Juniper Junos based devices
    JUNIPER_JUNOS_10("Juniper Junos 10", null, SupportedVendorService.JUNIPER_JUNOS),
    JUNIPER_JUNOS_10_0("Juniper Junos 10.0", null, JUNIPER_JUNOS_10),
    JUNIPER_JUNOS_10_1("Juniper Junos 10.1", null, JUNIPER_JUNOS_10, JUNIPER_JUNOS_10_0),
    JUNIPER_JUNOS_10_2("Juniper Junos 10.2", null, JUNIPER_JUNOS_10, JUNIPER_JUNOS_10_1),
    JUNIPER_JUNOS_10_3("Juniper Junos 10.3", null, JUNIPER_JUNOS_10, JUNIPER_JUNOS_10_2),
    JUNIPER_JUNOS_10_4("Juniper Junos 10.4", null, JUNIPER_JUNOS_10, JUNIPER_JUNOS_10_3),

    JUNIPER_JUNOS_11("Juniper Junos 11", null, SupportedVendorService.JUNIPER_JUNOS),
    JUNIPER_JUNOS_11_1("Juniper Junos 11.1", null, JUNIPER_JUNOS_11),
    JUNIPER_JUNOS_11_2("Juniper Junos 11.2", null, JUNIPER_JUNOS_11, JUNIPER_JUNOS_11_1),
    JUNIPER_JUNOS_11_3("Juniper Junos 11.3", null, JUNIPER_JUNOS_11, JUNIPER_JUNOS_11_2),
    JUNIPER_JUNOS_11_4("Juniper Junos 11.4", null, JUNIPER_JUNOS_11, JUNIPER_JUNOS_11_3),

    JUNIPER_JUNOS_12("Juniper Junos 12", null, SupportedVendorService.JUNIPER_JUNOS),
    JUNIPER_JUNOS_12_1("Juniper Junos 12.1", null, JUNIPER_JUNOS_12),

    // Fortinet - FortiOS devices
    FORTINET_FORTIOS_4("Fortinet FortiOS 4", null, SupportedVendorService.FORTINET_FORTIOS),
    FORTINET_FORTIOS_5("Fortinet FortiOS 5", null, SupportedVendorService.FORTINET_FORTIOS),

    CISCO_ASA_8("Cisco ASA 8", null, SupportedVendorService.CISCO_ASA),
    CISCO_ASA_9("Cisco ASA 9", null, SupportedVendorService.CISCO_ASA),

    // IOS devices
    CISCO_IOS_12("Cisco IOS 12", null, SupportedVendorService.CISCO_IOS),
    CISCO_IOS_12_0("Cisco IOS 12.0(x)", "2004-08-31", CISCO_IOS_12),
    CISCO_IOS_12_1("Cisco IOS 12.1(x)", "2009-06-12", CISCO_IOS_12, CISCO_IOS_12_0),
    CISCO_IOS_12_2("Cisco IOS 12.2(x)", "2011-03-19", CISCO_IOS_12, CISCO_IOS_12_1),
    CISCO_IOS_12_3("Cisco IOS 12.3(x)", "2012-03-15", CISCO_IOS_12, CISCO_IOS_12_2),
    CISCO_IOS_12_4("Cisco IOS 12.4(x)", "2016-01-31", CISCO_IOS_12, CISCO_IOS_12_3),
    
    CISCO_IOS_15("Cisco IOS 15", null, SupportedVendorService.CISCO_IOS),
    CISCO_IOS_15_0("Cisco IOS 15.0(x)", null, CISCO_IOS_15),
    CISCO_IOS_15_1("Cisco IOS 15.1(x)", null, CISCO_IOS_15, CISCO_IOS_15_0),
    CISCO_IOS_15_2("Cisco IOS 15.2(x)", null, CISCO_IOS_15, CISCO_IOS_15_1),
    CISCO_IOS_15_3("Cisco IOS 15.3(x)", null, CISCO_IOS_15, CISCO_IOS_15_2),
    CISCO_IOS_15_4("Cisco IOS 15.4(x)", null, CISCO_IOS_15, CISCO_IOS_15_3),

    /**
     * This is a second root under the same service as the IOS 12 and IOS 15 roots. With no parent,
     * it is not a subversion of either of them.
     */
    CISCO_IOS_XE("Cisco IOS-XE", null, SupportedVendorService.CISCO_IOS),

    // Crossbeam XOS devices
    CROSSBEAM_XOS("Crossbeam XOS", null, SupportedVendorService.CROSSBEAM_XOS),
    CROSSBEAM_XOS_6_0("Crossbeam XOS 6.0", null, CROSSBEAM_XOS),
    CROSSBEAM_XOS_7_0("Crossbeam XOS 7.0", null, CROSSBEAM_XOS),
    CROSSBEAM_XOS_7_2("Crossbeam XOS 7.2", null, CROSSBEAM_XOS),
    CROSSBEAM_XOS_8_0("Crossbeam XOS 8.0", null, CROSSBEAM_XOS),
    CROSSBEAM_XOS_8_1("Crossbeam XOS 8.1", null, CROSSBEAM_XOS),
    CROSSBEAM_XOS_8_5("Crossbeam XOS 8.5", null, CROSSBEAM_XOS),

    CROSSBEAM_XOS_9_0("Crossbeam XOS 9.0", null, CROSSBEAM_XOS),
    /**
     * The patch constants hang under the 9.0 constant, which itself hangs under the XOS root.
     * isSubversionOrEquals(CROSSBEAM_XOS) is therefore true for them after two parent steps, while
     * isSubversionOrEquals(CROSSBEAM_XOS_9_5) is false.
     */
    CROSSBEAM_XOS_9_0_0("Crossbeam XOS 9.0.0", null, CROSSBEAM_XOS_9_0),
    CROSSBEAM_XOS_9_0_1("Crossbeam XOS 9.0.1", null, CROSSBEAM_XOS_9_0),
    CROSSBEAM_XOS_9_0_2("Crossbeam XOS 9.0.2", null, CROSSBEAM_XOS_9_0),
    CROSSBEAM_XOS_9_0_3("Crossbeam XOS 9.0.3", null, CROSSBEAM_XOS_9_0),
    CROSSBEAM_XOS_9_0_4("Crossbeam XOS 9.0.4", null, CROSSBEAM_XOS_9_0),
    CROSSBEAM_XOS_9_0_5("Crossbeam XOS 9.0.5", null, CROSSBEAM_XOS_9_0),
    CROSSBEAM_XOS_9_0_6("Crossbeam XOS 9.0.6", null, CROSSBEAM_XOS_9_0),
    CROSSBEAM_XOS_9_0_7("Crossbeam XOS 9.0.7", null, CROSSBEAM_XOS_9_0),
    CROSSBEAM_XOS_9_0_8("Crossbeam XOS 9.0.8", null, CROSSBEAM_XOS_9_0),
    CROSSBEAM_XOS_9_0_9("Crossbeam XOS 9.0.9", null, CROSSBEAM_XOS_9_0),

    CROSSBEAM_XOS_9_5("Crossbeam XOS 9.5", null, CROSSBEAM_XOS),
    CROSSBEAM_XOS_9_5_0("Crossbeam XOS 9.5.0", null, CROSSBEAM_XOS_9_5),
    CROSSBEAM_XOS_9_5_1("Crossbeam XOS 9.5.1", null, CROSSBEAM_XOS_9_5),
    CROSSBEAM_XOS_9_5_2("Crossbeam XOS 9.5.2", null, CROSSBEAM_XOS_9_5),
    CROSSBEAM_XOS_9_5_3("Crossbeam XOS 9.5.3", null, CROSSBEAM_XOS_9_5),
    CROSSBEAM_XOS_9_5_4("Crossbeam XOS 9.5.4", null, CROSSBEAM_XOS_9_5),
    CROSSBEAM_XOS_9_5_5("Crossbeam XOS 9.5.5", null, CROSSBEAM_XOS_9_5),
    CROSSBEAM_XOS_9_5_6("Crossbeam XOS 9.5.6", null, CROSSBEAM_XOS_9_5),
    CROSSBEAM_XOS_9_5_7("Crossbeam XOS 9.5.7", null, CROSSBEAM_XOS_9_5),
    CROSSBEAM_XOS_9_5_8("Crossbeam XOS 9.5.8", null, CROSSBEAM_XOS_9_5),
    CROSSBEAM_XOS_9_5_9("Crossbeam XOS 9.5.9", null, CROSSBEAM_XOS_9_5),

    CROSSBEAM_XOS_9_6("Crossbeam XOS 9.6", null, CROSSBEAM_XOS),
    CROSSBEAM_XOS_9_6_0("Crossbeam XOS 9.6.0", null, CROSSBEAM_XOS_9_6),
    CROSSBEAM_XOS_9_6_1("Crossbeam XOS 9.6.1", null, CROSSBEAM_XOS_9_6),
    CROSSBEAM_XOS_9_6_2("Crossbeam XOS 9.6.2", null, CROSSBEAM_XOS_9_6),
    CROSSBEAM_XOS_9_6_3("Crossbeam XOS 9.6.3", null, CROSSBEAM_XOS_9_6),
    CROSSBEAM_XOS_9_6_4("Crossbeam XOS 9.6.4", null, CROSSBEAM_XOS_9_6),
    CROSSBEAM_XOS_9_6_5("Crossbeam XOS 9.6.5", null, CROSSBEAM_XOS_9_6),
    CROSSBEAM_XOS_9_6_6("Crossbeam XOS 9.6.6", null, CROSSBEAM_XOS_9_6),
    CROSSBEAM_XOS_9_6_7("Crossbeam XOS 9.6.7", null, CROSSBEAM_XOS_9_6),
    CROSSBEAM_XOS_9_6_8("Crossbeam XOS 9.6.8", null, CROSSBEAM_XOS_9_6),
    CROSSBEAM_XOS_9_6_9("Crossbeam XOS 9.6.9", null, CROSSBEAM_XOS_9_6),
    
    CROSSBEAM_XOS_9_7("Crossbeam XOS 9.7", null, CROSSBEAM_XOS),
	CROSSBEAM_XOS_9_7_0("Crossbeam XOS 9.7.0", null, CROSSBEAM_XOS_9_7),
	CROSSBEAM_XOS_9_7_1("Crossbeam XOS 9.7.1", null, CROSSBEAM_XOS_9_7),
	CROSSBEAM_XOS_9_7_2("Crossbeam XOS 9.7.2", null, CROSSBEAM_XOS_9_7),
	CROSSBEAM_XOS_9_7_3("Crossbeam XOS 9.7.3", null, CROSSBEAM_XOS_9_7), 
	CROSSBEAM_XOS_9_7_4("Crossbeam XOS 9.7.4", null, CROSSBEAM_XOS_9_7),
	CROSSBEAM_XOS_9_7_5("Crossbeam XOS 9.7.5", null, CROSSBEAM_XOS_9_7),
	CROSSBEAM_XOS_9_7_6("Crossbeam XOS 9.7.6", null, CROSSBEAM_XOS_9_7),
	CROSSBEAM_XOS_9_7_7("Crossbeam XOS 9.7.7", null, CROSSBEAM_XOS_9_7),
	CROSSBEAM_XOS_9_7_8("Crossbeam XOS 9.7.8", null, CROSSBEAM_XOS_9_7),
	CROSSBEAM_XOS_9_7_9("Crossbeam XOS 9.7.9", null, CROSSBEAM_XOS_9_7),

    // F5 Big-IP
    F5_BIG_IP("F5 BIG-IP", null, SupportedVendorService.F5_BIG_IP),

    PAN_OS("Palo Alto Networks OS", null, SupportedVendorService.PAN_OS),

    // Demo vendor service
    DEMO_OS_V1_0("Demo Operating System V1.0", null, SupportedVendorService.DEMO_OS),
    DEMO_FIREWALL_V1_0("Demo Firewall V1.0", null, SupportedVendorService.DEMO_FIREWAL),
    /**
     * The list ends with a comma before the semicolon, which Java accepts. A new constant goes
     * before the semicolon and below any parent it names.
     */
    DEMO_VPN_MANAGEMENT_V1_0("Demo VPN Management V1.0", null, SupportedVendorService.DEMO_VPN_MANAGEMENT),;

    /**
     * This is an instance field rather than a static one. An enum constructor may not read a
     * non-constant static field, and constants are built before any statics are set. The
     * initializer runs before the constructor body, so the formatter already exists when
     * the date is parsed. Every constant gets its own formatter.
     */
    SimpleDateFormat END_OF_SUPPORT_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    /**
     * For a child, this holds the value its parent had when the child was built, so every constant
     * in one tree reports the root's service.
     */
    SupportedVendorService vendorService;
    /**
     * Holds the display label exactly as written in the constant's declaration; nothing here
     * normalizes it.
     */
    String friendlyName;
    /**
     * Null for roots, and isSubversionOrEquals stops climbing there. For children, it points to a
     * constant declared earlier.
     */
    SupportedVendorServiceVersion parent;
    /**
     * Stores the versions passed after the parent or service, in argument order, as the varargs
     * array itself. isSubversionOrEquals does not read it.
     */
    SupportedVendorServiceVersion[] previousVersions;
    /**
     * Null unless a date string was given. Otherwise it holds midnight at the start of that day in
     * the JVM default time zone, because the formatter parses with that zone.
     */
    Calendar endOfSupport;

    SupportedVendorServiceVersion() {
        // Do nothing on private constructor
    }

    /**
     * Builds a root version. It passes a null parent on to the full constructor and uses the given
     * service directly.
     */
    SupportedVendorServiceVersion(String friendlyName, String endOfSupportDate, SupportedVendorService vendorService, SupportedVendorServiceVersion... previousVersions) {
        this(friendlyName, endOfSupportDate, null, vendorService, previousVersions);
    }

    SupportedVendorServiceVersion(String friendlyName, String endOfSupportDate, SupportedVendorServiceVersion parent,
            SupportedVendorServiceVersion... previousVersions) {
        // The parent's vendor service is read before delegating, so the parent must already be
        // constructed. Enum constants are created in declaration order, which means a parent has
        // to appear above its children.
        this(friendlyName, endOfSupportDate, parent, parent.getVendorService(), previousVersions);
    }

    /**
     * Every constant ends up in this constructor. It stores the references it is given and parses
     * the date last, so a bad date string aborts construction after the other fields have been
     * assigned.
     */
    SupportedVendorServiceVersion(String friendlyName, String endOfSupportDate, SupportedVendorServiceVersion parent,
            SupportedVendorService vendorService, SupportedVendorServiceVersion... previousVersions) {
        this.parent = parent;
        this.vendorService = vendorService;
        this.friendlyName = friendlyName;
        this.previousVersions = previousVersions;
        // Skipping the parse for a null string is what makes the null-date constants valid.
        // Without this check, parse would be called with null.
        if (null != endOfSupportDate) {
            // Calendar.getInstance uses the default zone and locale, and setTime then replaces its
            // current time with the parsed instant.
            endOfSupport = Calendar.getInstance();
            try {
                // SimpleDateFormat is lenient by default, so an out-of-range field such as month
                // 13 rolls into the following year instead of raising ParseException. Only text
                // that fails to match the pattern from its start reaches the catch, and
                // parse(String) may leave trailing text unread.
                endOfSupport.setTime(END_OF_SUPPORT_DATE_FORMAT.parse(endOfSupportDate));
            } catch (ParseException e) {
                // This is thrown from an enum constructor, so it escapes static initialization.
                // The first use of the enum then fails with ExceptionInInitializerError, and later
                // uses fail with NoClassDefFoundError.
                throw new RuntimeException("Failed to parse end of support date: " + endOfSupportDate);
            }
        }
    }

    /**
     * Returns null for roots built with a vendor service. Otherwise it returns the constant named
     * as parent in the declaration.
     */
    public SupportedVendorServiceVersion getParent() {
        return parent;
    }

    /**
     * For a child, this value was copied from its parent during construction, so it equals its
     * root's service.
     */
    public SupportedVendorService getVendorService() {
        return vendorService;
    }

    /**
     * Returns the display label unchanged; it is not derived from the constant's identifier.
     */
    public String getFriendlyName() {
        return friendlyName;
    }

    /**
     * Returns the constant's own Calendar, not a copy, so a caller that needs to shift the date
     * should clone it first. Returns null when no date string was declared.
     */
    public Calendar getEndOfSupportDate() {
        return endOfSupport;
    }

    /**
     * Example: CHECK_POINT_FIREWALL_R77_10.isSubversionOrEquals(CHECK_POINT_FIREWALL_R77) first
     * finds that it differs from the argument and asks its parent, R77_NO_HFA. That also differs
     * and asks R77, which matches, so the result is true. With CHECK_POINT_FIREWALL_R77_20 as the
     * argument instead, the climb R77_10, R77_NO_HFA, R77 never meets it and R77 has no parent, so
     * the result is false even though both share a parent.
     */
    public boolean isSubversionOrEquals(SupportedVendorServiceVersion... others) {
        // Candidates are tried in argument order and the method returns on the first match, so the
        // result is true if this version equals, or descends from, any one of them. An empty
        // argument list gives false. A null array throws NullPointerException here.
        for (SupportedVendorServiceVersion other : others) {
            // Identity comparison is enough because each enum constant is a single instance. A
            // null candidate never matches and causes no exception.
            if (this == other)
                return true;
            // Each recursive call climbs one parent and passes a single candidate, so depth equals
            // this constant's distance to its root. previousVersions is never consulted, so an
            // earlier hotfix in the chain is not matched.
            if (null != parent && parent.isSubversionOrEquals(other))
                return true;
        }
        // This is reached only after every candidate failed both the identity check and the climb
        // to the root.
        return false;
    }
}

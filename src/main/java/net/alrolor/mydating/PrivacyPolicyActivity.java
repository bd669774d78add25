package net.alrolor.mydating;

/** The site's privacy policy, shown as the terms of use are. */
public class PrivacyPolicyActivity extends TermsofUseInformationActivity {

	{
		// An instance initializer runs before onCreate, so the inherited code sees this page.
		page = "PrivacyPolicy";
	}
}

package net.alrolor.mydating;

/** The site's about-us text, shown as the terms of use are. */
public class AboutusActivity extends TermsofUseInformationActivity {

	{
		// Set at construction, before any lifecycle method of the parent runs.
		page = "AboutUs";
	}
}

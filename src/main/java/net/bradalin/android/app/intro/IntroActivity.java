/*
 * Runs the onboarding flow. A ViewPager shows one IntroFragment per layout in the intro_frags
 * array, and a dots indicator, fade and text animations and the create-account button's styling
 * follow the selected page. The adapter and the page listener read the two typed-array fields
 * lazily, so both arrays stay open from onCreate until onDestroy. Sign-in finishes with
 * RESULT_LOGIN. Create-account either finishes with RESULT_CREATE_ACCOUNT or opens a configured
 * URL, depending on a boolean resource.
 */
package net.bradalin.android.app.intro;

import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.account.AuthenticateActivity;
import net.bradalin.android.app.account.ProfileSwitchActivity;
import net.bradalin.android.foundation.ui.DotsIndicator;
import net.bradalin.android.foundation.util.BradalinActivity;
import net.bradalin.app.R;

/**
 * Onboarding pager: each page inflates a layout listed in R.array.intro_frags, with dots from
 * R.array.intro_dots. Finishes with RESULT_LOGIN for sign-in and RESULT_CREATE_ACCOUNT for
 * in-app account creation.
 */
public class IntroActivity extends BradalinActivity<BradalinApp> {
	private static final String TAG = IntroActivity.class.getName();

	/**
	 * Layout ids of the pages, indexed by pager position; getItem and getCount read it whenever
	 * the pager asks.
	 */
	private TypedArray fragIds;
	/**
	 * Indicator resource ids, one per page position, read on each page selection.
	 */
	private TypedArray dotIds;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Recycled here rather than in onCreate because the adapter and the page listener keep
		// reading both arrays while the activity lives.
		fragIds.recycle();
		dotIds.recycle();
	}

	/**
	 * Page fragment whose only input is the layout id in its arguments, so it must be created with
	 * ARG_LAYOUT_ID set, as getItem does.
	 */
	public static class IntroFragment extends Fragment {
		public final static String ARG_LAYOUT_ID = IntroFragment.class.getName() + ".ARG_LAYOUT_ID";

		@Override
		public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
				final Bundle savedInstanceState) {
			final Bundle args = getArguments();
			final int layout = args.getInt(ARG_LAYOUT_ID);
			// With a null parent, any layout parameters on the layout's root are not applied.
			final View view = inflater.inflate(layout, null);

			final View logo = view.findViewById(R.id.logo);
			if (logo != null) {
				// The long-press shortcut to profile switching is added only when the
				// configuration boolean is true and the page layout has a logo view.
				if (getResources().getBoolean(R.bool.net_bradalin_app_config_profileswitch)) {
					logo.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(final View view) {
							ProfileSwitchActivity.start(getActivity());
							return true;
						}
					});
				}
			}

			return view;
		}
	}

	@Override
	protected void onCreate(final Bundle bundle) {
		super.onCreate(bundle);

		setContentView(R.layout.activity_intro);

		fragIds = getResources().obtainTypedArray(R.array.intro_frags);
		dotIds = getResources().obtainTypedArray(R.array.intro_dots);

		final FragmentPagerAdapter pagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(final int position) {
				final Bundle args = new Bundle();
				final Fragment frag = new IntroFragment();

				// An entry that is not a resource id yields 0 as the layout id.
				args.putInt(IntroFragment.ARG_LAYOUT_ID, fragIds.getResourceId(position, 0));
				frag.setArguments(args);

				return frag;
			}

			@Override
			public int getCount() {
				try {
					// The page count is the number of entries in intro_frags, and any exception
					// while reading it gives zero pages.
					return fragIds.length();
				} catch (Exception e) {

				}

				return 0;
			}
		};

		final Button createAccountButton = findViewById(R.id.btn_create_account);
		final Button signInButton = findViewById(R.id.btn_sign_in);

		signInButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				setResult(AuthenticateActivity.RESULT_LOGIN);
				finish();
			}
		});

		final TypedArray animFadeIds = getResources().obtainTypedArray(R.array.intro_animate_fade);
		final TypedArray animTextIds = getResources().obtainTypedArray(R.array.intro_animate_text);

		final View[] animFadeViews = new View[animFadeIds.length()];
		for (int i = 0; i < animFadeIds.length(); i++) {
			// Entries that are not resource ids fall back to the background view; the loop below
			// falls back to the sign-in button instead.
			animFadeViews[i] = findViewById(animFadeIds.getResourceId(i, R.id.background));
		}

		final View[] animTextViews = new View[animTextIds.length()];
		for (int i = 0; i < animTextIds.length(); i++) {
			animTextViews[i] = findViewById(animTextIds.getResourceId(i, R.id.btn_sign_in));
		}

		// These arrays are only needed to resolve views, so they are recycled at once, unlike
		// fragIds and dotIds.
		animFadeIds.recycle();
		animTextIds.recycle();

		final IntroAnimations introAnimations = new IntroAnimations(this, animFadeViews, animTextViews);

		final DotsIndicator dots = findViewById(R.id.dots);
		// Starts on the first page's indicator, matching the pager's initial page and the
		// listener's starting value of last.
		dots.setIndicators(dotIds.getResourceId(0, 0), dotIds.getResourceId(0, 0));

		final ViewPager pager = findViewById(R.id.pager);
		pager.setAdapter(pagerAdapter);
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			int last = 0;

			@Override
			public void onPageSelected(final int position) {
				final int activeFrom = dotIds.getResourceId(last, 0);
				final int activeTo = dotIds.getResourceId(position, 0);

				// Animations and button styling change only when crossing the edge of page zero:
				// going 0→1 runs animateToTail, 1→2 changes neither, and 2→0 runs animateToHead.
				if (last == 0 && position > 0) {
					introAnimations.animateToTail();
					if (createAccountButton != null) {
						createAccountButton
								.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_light,
										getTheme()));
					}
				} else if (last > 0 && position == 0) {
					introAnimations.animateToHead();
					if (createAccountButton != null) {
						createAccountButton
								.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_dark,
										getTheme()));
					}
				}

				// The indicator is updated only when the old and new pages map to different
				// resource ids, so moving between two pages that share an id leaves it as it is.
				if (activeFrom != activeTo) {
					dots.setIndicators(activeTo, activeTo);
				}
				last = position;
			}

			@Override
			public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(final int state) {

			}
		});
		dots.setViewPager(pager);

		// The layout may lack a create-account button, so every use of it is guarded by a null
		// check.
		if (createAccountButton != null) {
			createAccountButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					// Either the caller handles account creation (RESULT_CREATE_ACCOUNT) or the
					// configured URL opens in a browser while this screen stays open.
					if (getResources().getBoolean(R.bool.net_bradalin_app_config_createaccountinternal)) {
						setResult(AuthenticateActivity.RESULT_CREATE_ACCOUNT);
						finish();
					} else {
						final Intent browserIntent = new Intent(Intent.ACTION_VIEW,
								Uri.parse(getResources().getString(R.string.net_bradalin_app_config_create_account_url)));
						startActivity(browserIntent);
					}
				}
			});
		}

	}

}

/*
 * Pairs a title string resource with a description string resource for each step-by-step help
 * dialog. Both FRAG_TWO constants share a title and differ only in description. An optional
 * runtime text can replace the description resource.
 */
package br.org.mivofen.smartcleanup.view.component.util;

import br.org.mivofen.smartcleanup.R;

/**
 * Enum that controls the displayed dialogs
 *
 *
 */
public enum StepByStepEnum {
    FRAG_ONE_INFORMATION(R.string.stepbystep_dialog_title_frag_one, R.string.stepbystep_dialog_description_frag_one),
    FRAG_TWO_INFORMATION_1(R.string.stepbystep_dialog_title_frag_two, R.string.stepbystep_dialog_description1_frag_two),
    FRAG_TWO_INFORMATION_2(R.string.stepbystep_dialog_title_frag_two, R.string.stepbystep_dialog_description2_frag_two),
    FRAG_THREE_INFORMATION(R.string.stepbystep_dialog_title_frag_three, R.string.stepbystep_dialog_description_frag_three),
    FRAG_FOUR_INFORMATION(R.string.stepbystep_dialog_title_frag_four, R.string.stepbystep_dialog_description_frag_four);

    private final int title;
    private final int description;
    /**
     * Mutable state on a shared enum constant. Once set, it applies to every later read of that
     * constant in the process, until it is set again. Setting it to null brings back the resource
     * description in GenericDialog.
     */
    private String stringDescription;

    StepByStepEnum(int title, int description) {
        this.title = title;
        this.description = description;
    }

    public int getTitle() {
        return title;
    }

    public int getDescription() {
        return description;
    }

    public void setDescription(String description) {
    	this.stringDescription = description;
    }

	public String getStringDescription() {
		return stringDescription;
	}
}

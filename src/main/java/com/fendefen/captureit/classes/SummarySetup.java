/*
 * Builds live summary fields from other form rows. A numeric summary evaluates an arithmetic
 * formula whose variables are row refs written as runs of capital letters and underscores. A text
 * summary replaces each [REF] in a template with that row's value. prepareVariables pulls out the
 * refs, hooks a watcher onto each source row or grid column, then fills the summary once through
 * setNumericSummary or setTextSummary. Every lookup goes through getCtrByRef, which needs both the
 * static rowsByRef map and FormsActivity.formViewLayout filled in first. A ref of the form
 * TABLE_COLUMN points at one column of a ConfigurableGridRow.
 */
package com.fendefen.captureit.classes;

import android.widget.TableRow;

import com.fendefen.captureit.activities.FormsActivity;
import com.fendefen.captureit.controls.AddressRow;
import com.fendefen.captureit.controls.CalculationRow;
import com.fendefen.captureit.controls.ConfigurableGridRow;
import com.fendefen.captureit.controls.CustomTableRow;
import com.fendefen.captureit.controls.DateGroupRow;
import com.fendefen.captureit.controls.DateTimeRow;
import com.fendefen.captureit.controls.LookupDropdownRow;
import com.fendefen.captureit.controls.NumericSummaryRow;
import com.fendefen.captureit.controls.TextSummaryRow;
import com.fendefen.captureit.controls.TimeRow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import net.objecthunter.exp4j.Expression;
import net.objecthunter.exp4j.ExpressionBuilder;

import org.json.JSONException;

public class SummarySetup
{
	/**
	 * Shared by all summaries: maps a row ref to the RowRef whose tag locates that row's view in
	 * the form layout; a ref with no entry here resolves to null.
	 */
	public static HashMap<String, RowRef> rowsByRef = new HashMap<String, RowRef>();
	
	
    /**
     * An empty expression does nothing. Refs are passed to the watchers once per occurrence, so a
     * ref written twice in a formula is handed over twice.
     */
    public static void prepareVariables(String expressionString, String summaryRef, boolean isNumericSummary)
    {
    	if (!expressionString.equals(""))
    	{
    		ArrayList<String> rowRefs;
    		
    		if (isNumericSummary)
    			rowRefs = getRowRefsFromFormula(expressionString);
    		else
    			rowRefs = getRowRefsFromString(expressionString);
    		
    		for (String ref : rowRefs)
    		{
    			// For TABLE_COLUMN refs only the piece after the first underscore is used as the
    			// column, so TOTALS_VAT gives VAT; getCtrByRef resolves the TOTALS part itself.
    			if (ref.contains("_"))
    			{
    				String columnRef = ref.split("_")[1];
    				ConfigurableGridRow configGrid = (ConfigurableGridRow) getCtrByRef(ref);
    				configGrid.setTextWatcher(expressionString, summaryRef, isNumericSummary, columnRef);
    			}
    			else
    			{
    				CustomTableRow ctr = getCtrByRef(ref);
    				ctr.setWatcher(expressionString, summaryRef, isNumericSummary);
    			}
    		}
    		
    		// Runs once now so the summary shows a value before any watched row changes.
    		if (isNumericSummary)
    			setNumericSummary(summaryRef, expressionString);
    		else
    			setTextSummary(summaryRef, expressionString);
    	}
    }
    
    //get the next occurrence of ":" at or after the supplied position, or 0 if there is none
    private static int nextIndexOfSymbol(int pos, String symbol, String input)
    {
    	int result = 0;
    	
    	for (int i = pos; i < input.length(); i++)
    	{
    		if (input.substring(i, i + 1).equals(":"))
    		{
    			result = i;
    			break;
    		}
    	}
    	return result;
    }
    
    /**
     * Splits the formula into maximal runs of A to Z and underscore; any other character,
     * including digits, lowercase letters and operators, ends a run. Example: PRICE*2+TAX_VAT
     * yields [PRICE, TAX_VAT], and A+A yields [A, A] because duplicates are kept. Refs are not
     * checked against rowsByRef here.
     */
    public static ArrayList<String> getRowRefsFromFormula(String expressionString)
    {
    	ArrayList<String> rowRefs = new ArrayList<String>();
		//step through the string and pick out any runs of upper case letters and underscores
		String potentialRowRef = "";
		
		for (int i = 0; i < expressionString.length(); i++)
		{
			String letter = expressionString.substring(i, i + 1);
			
			if (!letter.equals(""))
			{
				
		    	int asciiCode = letter.charAt(0);
		    	
				if (isLetter(asciiCode) || letter.equals("_"))
					potentialRowRef += letter;
				else
				{
					if (!potentialRowRef.equals(""))
						rowRefs.add(potentialRowRef);
					
					potentialRowRef = "";
				}
			}
		}
		
		// Flushes a run that reaches the end of the string, such as the B in A+B.
		if (!potentialRowRef.equals(""))
			rowRefs.add(potentialRowRef);
		
		return rowRefs;
    }
    
    /**
     * Collects the text between each [ and the following ], keeping it only when getCtrByRef finds
     * a row for it. So [NAME] is kept only if NAME, or for NAME_COL the NAME part, is in rowsByRef
     * and its view is on the form. Duplicates are kept in order.
     */
    public static ArrayList<String> getRowRefsFromString(String expressionString)
    {
    	ArrayList<String> rowRefs = new ArrayList<String>();
		//now step through the string and pick out any words wrapped in square brackets
		int nextClosedSquareBracket;
		int posToCheck = 0;
		String potentialRowRef;
		
		for (int i = 0; i < expressionString.length(); i++)
		{
			String letter = expressionString.substring(i, i + 1);
			if (letter.equals("]"))
			{
				nextClosedSquareBracket = i;
				
				potentialRowRef = expressionString.substring(posToCheck, nextClosedSquareBracket);
				
				//the potentialRowRef could be in the format (tablerref)_(columnref)
				//so if we match a valid ref with the tableref, then this is also valid
				
				CustomTableRow ctr = getCtrByRef(potentialRowRef);
				
				if (ctr != null)
					rowRefs.add(potentialRowRef);
				
				posToCheck = 0;
			}
			else if (letter.equals("["))
				posToCheck = i + 1;
		}
		
		return rowRefs;
    }
    
    /**
     * Returns null when the ref, or its part before "_", has no entry in rowsByRef, or when no
     * view carries its row's tag.
     */
    private static CustomTableRow getCtrByRef(String ref)
    {
    	CustomTableRow ctrToReturn = null;
    	
    	String refToCheck = ref;
		if (ref.contains("_"))
			refToCheck = ref.split("_")[0];
		
		TableRow rowToExtractCTRFrom = rowsByRef.get(refToCheck) == null ? null : (TableRow) FormsActivity.formViewLayout.findViewWithTag(rowsByRef.get(refToCheck).getRowTag());
		
		if (rowToExtractCTRFrom != null)
		{
			int tablerowChildren = rowToExtractCTRFrom.getChildCount();
			
			// There is no break, so when several children are CustomTableRow the last one is
			// returned.
			for (int tableRowIndex = 0; tableRowIndex < tablerowChildren; tableRowIndex++)
				if (rowToExtractCTRFrom.getChildAt(tableRowIndex) instanceof CustomTableRow)
					ctrToReturn = (CustomTableRow) rowToExtractCTRFrom.getChildAt(tableRowIndex);
		}
		
		return ctrToReturn;
    }
    
	public static void setNumericSummary(String rowRef, String expressionString)
	{
		// The cast assumes the summary ref names a NumericSummaryRow.
		NumericSummaryRow rowToSummary = (NumericSummaryRow) getCtrByRef(rowRef);
		
		HashMap<String, Double> valuesHashMap = new HashMap<String, Double>();
		ArrayList<String> variables = new ArrayList<String>();
		boolean hasErrors = false;
		
		ArrayList<String> rowRefs = getRowRefsFromFormula(expressionString);
		
		for (String ref : rowRefs)
		{
			// A plain ref whose row cannot be found keeps this 0.0 default and still counts as a
			// variable; only an empty value marks an error.
			String value = "0.0";
				
			if (ref.contains("_"))
			{
				String[] refFormat = ref.split("_");
				String tableRef = refFormat[0];
				String columnRef = refFormat[1];
				ConfigurableGridRow configGrid = (ConfigurableGridRow) getCtrByRef(tableRef);
				value = configGrid.getValueFromTRow(columnRef);
			}
			else
			{
				CustomTableRow crtToExtractValueFrom = getCtrByRef(ref);
				
				if (crtToExtractValueFrom != null)
				{
					try
					{
						value = crtToExtractValueFrom.getSubmitValuesFromRow().getString("value");
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
			}
			
			if (!value.equals(""))
			{
				// Partial entries such as -, . or -. typed mid-edit count as 0 instead of reaching
				// parseDouble. Any other non-numeric text makes parseDouble throw
				// NumberFormatException, which is not caught here.
				if (value.equals("-") || value.equals(".") || value.equals("-."))
					valuesHashMap.put(ref, 0.0);
				else
					valuesHashMap.put(ref, Double.parseDouble(value));
				
				variables.add(ref);
			}
			else
				hasErrors = true;
		}
		
		//make sure we have calculated a value
		if (variables.size() == 0)
			hasErrors = true;
		
		// Example: for A+B with A = 2 and B empty, the field is cleared and flagged Missing
		// Values; with B = 3.5 the else branch shows 5.5. A formula with no refs at all, such as
		// 2+3, also lands here because variables stays empty.
		if (hasErrors)
		{
			rowToSummary.rowEditText.setText("");
			rowToSummary.rowEditText.setError("Missing Values");
		}
		else
		{
			rowToSummary.rowEditText.setError(null);
			
			try
			{
				// Each ref becomes a declared exp4j variable; the HashSet collapses repeats such
				// as A+A to one name, and the map supplies their values.
				Expression expression = new ExpressionBuilder(expressionString).variables(new HashSet<String>(variables)).build();
				expression.setVariables(valuesHashMap);
				
				double result = expression.evaluate();
				
				rowToSummary.rowEditText.setText(String.valueOf(result));
			}
			catch (ArithmeticException e)
			{
				rowToSummary.rowEditText.setError("Arithmetic Error");
				e.printStackTrace();
			}
		}
	}
	
	public static void setTextSummary(String rowRef, String expressionString)
	{
		// The cast assumes the summary ref names a TextSummaryRow.
		TextSummaryRow rowToSummary = (TextSummaryRow) getCtrByRef(rowRef);
		
		boolean hasErrors = false;
		
		//refs are wrapped in square brackets in the expression and get replaced by their values
		ArrayList<String> rowRefs = getRowRefsFromString(expressionString);
		
		for (String ref : rowRefs)
		{
			String value = "";
			
			if (ref.contains("_"))
			{
				String[] refFormat = ref.split("_");
				String tableRef = refFormat[0];
				String columnRef = refFormat[1];
				ConfigurableGridRow configGrid = (ConfigurableGridRow) getCtrByRef(tableRef);
				value = configGrid.getValueFromTRow(columnRef);
			}
			else
			{
				CustomTableRow crtToExtractValueFrom = getCtrByRef(ref);
				
				if (crtToExtractValueFrom != null)
				{
					try
					{
						// Row types with a summary getter supply formatted text. Others fall back
						// to the value field of their submit JSON, and a JSONException leaves the
						// value empty.
						if (crtToExtractValueFrom instanceof AddressRow)
							value = ((AddressRow) crtToExtractValueFrom).getResultsForSummary();
						else if (crtToExtractValueFrom instanceof CalculationRow)
							value = ((CalculationRow) crtToExtractValueFrom).getResultsForSummary();
						else if (crtToExtractValueFrom instanceof LookupDropdownRow)
							value = ((LookupDropdownRow) crtToExtractValueFrom).getResultsForSummary();
						else if (crtToExtractValueFrom instanceof DateGroupRow)
							value = ((DateGroupRow) crtToExtractValueFrom).getDateForSummary();
						else if (crtToExtractValueFrom instanceof DateTimeRow)
							value = ((DateTimeRow) crtToExtractValueFrom).getDateForSummary();
						else if (crtToExtractValueFrom instanceof TimeRow)
							value = ((TimeRow) crtToExtractValueFrom).getTimeForSummary();
						else
							value = crtToExtractValueFrom.getSubmitValuesFromRow().getString("value");
						
						
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
			}
			
			if (value.equals(""))
				hasErrors = true;
			
			// String.replace swaps every occurrence, so a repeated [REF] is filled on its first
			// pass and later passes find nothing. Example: [FIRST] [LAST] with Ann and an empty
			// last name becomes "Ann " and is flagged.
			expressionString = expressionString.replace("[" + ref + "]", value);
		}
		
		// Unlike the numeric case, the partly filled text is still shown alongside the error.
		if (hasErrors)
		{
			rowToSummary.rowEditText.setText(expressionString);
			rowToSummary.rowEditText.setError("Missing Values");
		}
		else
		{
			rowToSummary.rowEditText.setError(null);
			rowToSummary.rowEditText.setText(expressionString);
		}
	}
	
    /**
     * True only for codes 65 to 90, the capital letters A to Z.
     */
    private static boolean isLetter(int asciiCode)
    {
		boolean result = false;
		if (asciiCode > 64)
			if (asciiCode < 91)
				result = true;
			
		return result;
    }
}
